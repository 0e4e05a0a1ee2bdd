/*
 * Runnable that delivers one audio and video statistics sample to the real-time listener on the
 * main looper, keeping the four values in the order SWPlayEngine received them.
 */
package com.bc.player.core;

class SWPlayEngine$10 implements Runnable {
    final SWPlayEngine engine;
    final int detailA;
    final int detailB;
    final int detailC;
    final int detailD;

    SWPlayEngine$10(SWPlayEngine engine, int detailA, int detailB, int detailC, int detailD) {
        this.engine = engine;
        this.detailA = detailA;
        this.detailB = detailB;
        this.detailC = detailC;
        this.detailD = detailD;
    }

    @Override
    public void run() {
        engine.playRealTimeListener.onUpdateAVDetail(detailA, detailB, detailC, detailD);
    }
}
