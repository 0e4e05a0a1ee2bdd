package com.opera.android.downloads;

/**
 * Posted when a download's progress, a fraction from 0 to 1, changes.
 */
public class DownloadProgressEvent {
    public final Download download;
    public final double progress;

    public DownloadProgressEvent(Download download, double progress) {
        this.download = download;
        this.progress = progress;
    }
}
