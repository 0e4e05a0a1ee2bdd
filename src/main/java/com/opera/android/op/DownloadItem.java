package com.opera.android.op;

/**
 * A download as the engine keeps it; only its state is used here.
 */
public class DownloadItem {

    /**
     * Stored by its ordinal, so the order stays fixed.
     */
    public enum DownloadState {
        IN_PROGRESS, COMPLETE, CANCELLED, INTERRUPTED, FILE_BROKEN
    }
}
