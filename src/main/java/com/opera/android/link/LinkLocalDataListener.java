package com.opera.android.link;

/**
 * Defines all methods that are required for our Fragments to enable syncing. 
 *
 */

public interface LinkLocalDataListener {
    /**
     * Sync callbacks shared by the bookmark and favorite listeners.
     */
    void onSyncComplete();
    void onSyncProgress(int current, int total);
    void onSyncError(String message);
    void onItemRemoved(int position);
}
