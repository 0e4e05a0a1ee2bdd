/*
 * Runnable posted with a 3000 ms delay for later reconnect attempts; it does the same work as the
 * immediate variant.
 */
package com.bc.player.core;

class SWPlayEngine$6 implements Runnable {
    final SWPlayEngine engine;

    SWPlayEngine$6(SWPlayEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        engine.reconnect();
        SWPlayEngine.LOG.info("play reconnect start, retry count = " + engine.reconnectCount);
    }
}
