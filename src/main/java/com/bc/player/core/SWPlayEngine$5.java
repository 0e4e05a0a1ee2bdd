/*
 * Runnable posted without delay for the first reconnect attempt; it rebuilds the native session,
 * then logs the retry count.
 */
package com.bc.player.core;

class SWPlayEngine$5 implements Runnable {
    final SWPlayEngine engine;

    SWPlayEngine$5(SWPlayEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        engine.reconnect();
        SWPlayEngine.LOG.info("play reconnect start, retry count = " + engine.reconnectCount);
    }
}
