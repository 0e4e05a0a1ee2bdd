/*
 * Groups the three listener interfaces that SWPlayEngine notifies, each call posted to the main
 * looper.
 */
package com.bc.player.core;

/**
 * Holds the player's listener interfaces.
 */
public final class PlayCallback {
    /**
     * Session lifecycle events: readiness, first frame, errors, and the start and success of
     * reconnect attempts.
     */
    public interface PlayListener {
        void onFirstFrameDrew();

        void onPlayError(int status, int errorFrom, int errorCode, String errorMessage);

        void onPlayReady(boolean portrait);

        void onPlayReconnectStart(int reconnectCount, int status, int errorFrom,
                                  int errorCode, String errorMessage);

        void onPlayReconnectSuccess();
    }

    /**
     * Stream settings reported back by the native side after a property change.
     */
    public interface PlayPropertyChangedListener {
        void onBitrateChanged(int bitrate);

        void onEncodeTypeChanged(int encodeType);

        void onFpsChanged(int fps);

        void onMaxIdrChanged(int maxIdr);

        void onQualityLevelChanged(int level);

        void onResolutionLevelChanged(int level, int passStatus);
    }

    /**
     * Periodic statistics on frame rates, bitrates and network delay.
     */
    public interface PlayRealTimeListener {
        void onUpdateAVDetail(int vfps, int vebps, int afps, int aebps);

        void onUpdateNetworkDelay(int networkDelayMs);
    }
}
