package com.bc.player.core;

/**
 * Notified on the main thread when the native layer reports a changed stream property.
 */
public interface PlayCallback$PlayPropertyChangedListener {
    void onBitrateChanged(int bitrate);

    void onEncodeTypeChanged(int encodeType);

    void onFpsChanged(int fps);

    void onMaxIdrChanged(int maxIdr);

    void onQualityLevelChanged(int level);

    void onResolutionLevelChanged(int level, int passStatus);
}
