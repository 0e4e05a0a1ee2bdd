/*
 * Runnable posted to the main looper to tell the play listener that the first frame was drawn.
 */
package com.bc.player.core;

class SWPlayEngine$1 implements Runnable {
    final SWPlayEngine engine;

    SWPlayEngine$1(SWPlayEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        engine.playListener.onFirstFrameDrew();
    }
}
