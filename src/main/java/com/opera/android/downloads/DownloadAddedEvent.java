package com.opera.android.downloads;

/**
 * Posted when a download joins the list; needToStart tells whether it still has to be started.
 */
public class DownloadAddedEvent {
    public final Download download;
    public final boolean needToStart;

    public DownloadAddedEvent(Download download, boolean needToStart) {
        this.download = download;
        this.needToStart = needToStart;
    }
}
