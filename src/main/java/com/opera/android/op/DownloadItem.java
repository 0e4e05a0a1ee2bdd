package com.opera.android.op;

/**
 * The engine's download item, of which the app uses only the state. Saved downloads store the
 * state as its ordinal, so the order stays: the engine's four states, then FILE_BROKEN.
 */
public class DownloadItem {

    public enum DownloadState {
        IN_PROGRESS,
        COMPLETE,
        CANCELLED,
        INTERRUPTED,
        FILE_BROKEN
    }
}
