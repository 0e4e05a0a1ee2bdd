package com.opera.android.video;

import com.opera.android.browser.obml.OBMLDownload;
import com.opera.android.downloads.Download;
import com.opera.android.downloads.Download$Status;
import com.opera.android.downloads.DownloadRemovedEvent;
import com.opera.android.downloads.DownloadStatusEvent;

/**
 * Forwards the removal and completion of non-OBML downloads to the proxy. The value from
 * getCategory() is the key matched against pending URLs.
 */
class VideoDownloadProxy$EventHandler {
    final VideoDownloadProxy proxy;

    VideoDownloadProxy$EventHandler(VideoDownloadProxy proxy)
    {
        this.proxy = proxy;
        return;
    }

    private boolean isTrackable(Download download)
    {
        boolean trackable;
        if ((download instanceof OBMLDownload)) {
            trackable = false;
        } else {
            trackable = true;
        }
        return trackable;
    }

    public void onDownloadRemoved(DownloadRemovedEvent event)
    {
        if (this.isTrackable(event.download)) {
            this.proxy.removeDownload(event.download.getCategory());
        }
        return;
    }

    public void onDownloadStatus(DownloadStatusEvent event)
    {
        // Only the COMPLETED status counts. Other statuses leave the pending set unchanged.
        if ((event.status == Download$Status.COMPLETED) && (this.isTrackable(event.download))) {
            this.proxy.onDownloadCompleted(event.download.getCategory());
        }
        return;
    }
}
