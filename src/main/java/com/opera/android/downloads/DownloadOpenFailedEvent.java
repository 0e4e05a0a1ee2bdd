package com.opera.android.downloads;

/**
 * Posted when no app can open a download.
 */
public class DownloadOpenFailedEvent {
    public final Download download;

    public DownloadOpenFailedEvent(Download download) {
        this.download = download;
    }
}
