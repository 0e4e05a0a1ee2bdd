/*
 * Listens for connectivity changes and asks the download manager to restart its idle downloads,
 * skipping broadcasts that arrive too close together.
 */
package com.bc.cache.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bc.common.util.Logger;

class ConnectivityReceiver extends BroadcastReceiver {
    final AdCacheFileDownloadManager owner;

    ConnectivityReceiver(AdCacheFileDownloadManager manager) {
        super();
        this.owner = manager;
    }

    public void onReceive(Context context, Intent intent) {
        Logger.debug("AdCacheFileDownloadManager", "DownloadReceiver onReceive:CONNECTIVITY_CHANGE");
        // A broadcast within 100 ms of the last accepted one is dropped. For example, at 0, 50 and
        // 200 ms only the first and third trigger a resume.
        if (Math.abs(System.currentTimeMillis() - AdCacheFileDownloadManager.lastNetworkChange) > 100) {
            AdCacheFileDownloadManager.lastNetworkChange = System.currentTimeMillis();
            this.owner.resumeDownloadsOnWifi();
        }
    }
}
