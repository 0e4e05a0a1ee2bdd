package com.opera.android.downloads;

/**
 * Asks the views that show a download to refresh it.
 */
public class DownloadViewUpdateEvent {
    public final Download download;

    public DownloadViewUpdateEvent(Download download) {
        this.download = download;
    }
}
