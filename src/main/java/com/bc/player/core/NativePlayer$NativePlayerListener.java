package com.bc.player.core;

/**
 * Callbacks from the native player, registered through NativePlayer.setListener; SWPlayEngine
 * relays most of them to the main thread.
 */
public interface NativePlayer$NativePlayerListener {
    void onAudioDataReceived(byte[] data);

    void onCapTypeChanged(int capType);

    void onPlayError(int status, int errorFrom, int errorCode, String errorMessage);

    void onPlayPropertyChanged(String property, int intValue, int secondValue);

    void onScreenOrientationChanged(boolean portrait);

    void onUpdateAVDetail(int vfps, int vebps, int afps, int aebps);

    void onUpdateNetworkDelay(int networkDelayMs);

    void onUpdateVideoSize(int width, int height);

    void onVideoDataReceived(byte[] data, int repeat);
}
