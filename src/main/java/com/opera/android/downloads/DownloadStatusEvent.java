package com.opera.android.downloads;

/**
 * Posted when a download's status changes.
 */
public class DownloadStatusEvent {
    public final Download download;
    public final Download.Status status;

    public DownloadStatusEvent(Download download, Download.Status status) {
        this.download = download;
        this.status = status;
    }
}
