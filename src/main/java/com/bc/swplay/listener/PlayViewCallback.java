package com.bc.swplay.listener;

/**
 * Told how a trial play of the ad's app goes in the play view.
 */
public interface PlayViewCallback {
    void onPlayReady(int totalTimeSeconds, boolean canSkip);

    void onPlayStarted();

    void onPlayProgress(int progress);

    void onPlayStateChanged(int state);

    void onPlayError(int errorCode, String errorMsg);

    void onPlayClosed();
}
