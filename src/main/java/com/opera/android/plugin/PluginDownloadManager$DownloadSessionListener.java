package com.opera.android.plugin;

import com.opera.android.EventDispatcher;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.DownloadSession;
import com.opera.android.utilities.HttpDownload;
import com.opera.android.utilities.SystemUtil;

/**
 * Relays one download's session callbacks. For silent downloads, progress is never posted and
 * status only on completion.
 */
class PluginDownloadManager$DownloadSessionListener implements DownloadSession.Listener {

    final PluginDownloadManager manager;
    private final PluginDownloadManager$PluginDownload download;

    public PluginDownloadManager$DownloadSessionListener(PluginDownloadManager manager,
            PluginDownloadManager$PluginDownload download) {
        this.manager = manager;
        this.download = download;
    }

    @Override
    public void onProgress(int progress, long loaded, long total) {
        if(!download.silent)
            EventDispatcher.post(new PluginDownloadProgressEvent(download, progress, loaded, total));
    }

    @Override
    public void onStatusChanged(HttpDownload.Status status, Exception e) {
        if (status == HttpDownload.Status.FAILED) {
            manager.resume(download);
        }
        if (status == HttpDownload.Status.COMPLETED) {
            EventDispatcher.post(new PluginDownloadStatusEvent(download, status));
            // unmarkSilent runs before startFirstSilent, so the completed download is out of the
            // silent list and is not restarted. The next silent one starts only if the device
            // allows silent downloads.
            if (download.silent) {
                manager.unmarkSilent(download);
                if(DeviceInfoUtils.isWifiConnected(SystemUtil.getContext())) {
                    manager.startFirstSilent();
                }
            }
            // Saved so the promotion to visible survives a restart.
            manager.save();
        } else if (!download.silent) {
            EventDispatcher.post(new PluginDownloadStatusEvent(download, status));
        }
    }

    @Override
    public void onFatalError() {
        assert download.session != null;
        // Drop the unusable session, set up a fresh one and report the failure.
        download.session.delete();
        manager.createSession(download);
        // Reports FAILED for the new session, which is posted only for visible downloads.
        onStatusChanged(HttpDownload.Status.FAILED, null);
    }
}
