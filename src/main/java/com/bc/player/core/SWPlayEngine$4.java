/*
 * Runnable telling the play listener on the main looper that a reconnect succeeded.
 */
package com.bc.player.core;

class SWPlayEngine$4 implements Runnable {
    final SWPlayEngine engine;

    SWPlayEngine$4(SWPlayEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        engine.playListener.onPlayReconnectSuccess();
    }
}
