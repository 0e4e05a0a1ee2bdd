/*
 * Runnable that tells the play listener a reconnect is starting, passing on the error that
 * triggered it. The retry count is read when the runnable runs, so it reflects the engine's value
 * at that moment.
 */
package com.bc.player.core;

class SWPlayEngine$7 implements Runnable {
    final SWPlayEngine engine;
    final int status;
    final int errorFrom;
    final int errorCode;
    final String errorMessage;

    SWPlayEngine$7(SWPlayEngine engine, int status, int errorFrom, int errorCode, String errorMessage) {
        this.engine = engine;
        this.status = status;
        this.errorFrom = errorFrom;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        engine.playListener.onPlayReconnectStart(engine.reconnectCount, status, errorFrom,
                errorCode, errorMessage);
    }
}
