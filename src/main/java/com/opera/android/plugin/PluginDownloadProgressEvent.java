package com.opera.android.plugin;

/**
 * Progress of a plugin download: the percentage done, and the bytes loaded of the total.
 */
public class PluginDownloadProgressEvent {
    public final PluginDownloadManager.PluginDownload download;
    public final int progress;
    public final long loaded;
    public final long total;

    PluginDownloadProgressEvent(PluginDownloadManager.PluginDownload download, int progress, long loaded, long total) {
        this.download = download;
        this.progress = progress;
        this.loaded = loaded;
        this.total = total;
    }
}
