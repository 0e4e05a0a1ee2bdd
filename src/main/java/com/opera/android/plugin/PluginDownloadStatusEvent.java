/*
 * Carries one plugin download and its new status. The manager posts it, and PluginDetailView
 * refreshes its status icon and buttons on receipt.
 */
package com.opera.android.plugin;

import com.opera.android.utilities.HttpDownload;

public class PluginDownloadStatusEvent {

    public final HttpDownload.Status status;
    public final PluginDownloadManager.PluginDownload download;

    PluginDownloadStatusEvent(PluginDownloadManager.PluginDownload download, HttpDownload.Status status) {
        this.download = download;
        this.status = status;
    }
}
