package com.bc.player.core;

/**
 * Periodic stream statistics, delivered on the main thread when a listener is set.
 */
public interface PlayCallback$PlayRealTimeListener {
    void onUpdateAVDetail(int vfps, int vebps, int afps, int aebps);

    void onUpdateNetworkDelay(int networkDelayMs);
}
