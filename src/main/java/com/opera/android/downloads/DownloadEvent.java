package com.opera.android.downloads;

/**
 * Base of the events about one download.
 */
public class DownloadEvent {
    public final Download download;

    public DownloadEvent(Download download) {
        this.download = download;
    }
}
