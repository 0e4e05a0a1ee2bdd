/*
 * Runnable that delivers a play error to the listener on the main looper once no reconnect will be
 * tried. That happens when the error source is not retryable or the retry limit is reached.
 */
package com.bc.player.core;

class SWPlayEngine$8 implements Runnable {
    final SWPlayEngine engine;
    final int status;
    final int errorFrom;
    final int errorCode;
    final String errorMessage;

    SWPlayEngine$8(SWPlayEngine engine, int status, int errorFrom, int errorCode, String errorMessage) {
        this.engine = engine;
        this.status = status;
        this.errorFrom = errorFrom;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        engine.playListener.onPlayError(status, errorFrom, errorCode, errorMessage);
    }
}
