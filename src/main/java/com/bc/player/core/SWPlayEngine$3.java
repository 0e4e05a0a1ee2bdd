/*
 * Runnable reporting play readiness with the engine's orientation as read when it runs, not when
 * posted.
 */
package com.bc.player.core;

class SWPlayEngine$3 implements Runnable {
    final SWPlayEngine engine;

    SWPlayEngine$3(SWPlayEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        engine.playListener.onPlayReady(engine.portrait);
    }
}
