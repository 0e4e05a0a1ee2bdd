package com.bc.player.core;

/**
 * Playback lifecycle events; SWPlayEngine delivers them on the main thread.
 */
public interface PlayCallback$PlayListener {
    void onFirstFrameDrew();

    void onPlayError(int status, int errorFrom, int errorCode, String errorMessage);

    void onPlayReady(boolean portrait);

    void onPlayReconnectStart(int reconnectCount, int status, int errorFrom,
                              int errorCode, String errorMessage);

    void onPlayReconnectSuccess();
}
