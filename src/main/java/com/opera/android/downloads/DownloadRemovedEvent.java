package com.opera.android.downloads;

/**
 * Posted when a download leaves the list.
 */
public class DownloadRemovedEvent {
    public final Download download;

    public DownloadRemovedEvent(Download download) {
        this.download = download;
    }
}
