/*
 * Runnable that hands one network delay reading, in milliseconds, to the real-time listener on the
 * main looper.
 */
package com.bc.player.core;

class SWPlayEngine$2 implements Runnable {
    final SWPlayEngine engine;
    final int delay;

    SWPlayEngine$2(SWPlayEngine engine, int delay) {
        this.engine = engine;
        this.delay = delay;
    }

    @Override
    public void run() {
        engine.playRealTimeListener.onUpdateNetworkDelay(delay);
    }
}
