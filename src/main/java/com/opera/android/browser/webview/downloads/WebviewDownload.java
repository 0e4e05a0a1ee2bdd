/*
 * Adapts a webview download record to the shared Download model. The constructor copies sizes,
 * date and status from stored values, the getters read through WebviewDownloadInfo, and the
 * control methods forward the info id to the WebviewDownloadProxy singleton.
 */
package com.opera.android.browser.webview.downloads;

import com.opera.android.downloads.Download;

import java.io.File;

public class WebviewDownload extends Download {
    private final WebviewDownloadInfo info;
    /**
     * A second progress value, cleared to 0 on every status change.
     */
    private long progress2;

    /**
     * progress arrives as a percentage and is stored as a fraction, so 45 becomes 0.45; dateAdded
     * fills completeTime.
     */
    WebviewDownload(WebviewDownloadInfo info, String path,
                    Status status, long progress,
                    long totalBytes, long currentBytes, long dateAdded) {
        super(new File(path));
        this.info = info;
        this.size = totalBytes;
        this.byteCount = currentBytes;
        this.completeTime = dateAdded;
        applyStatus(status);
        setProgress(progress / 100.0);
    }


    WebviewDownloadInfo getInfo() {
        return info;
    }

    public void setProgress2(long progress) {
        this.progress2 = progress;
        // Each call refreshes the views showing this download.
        notifyViewUpdate();
    }

    @Override
    public void setStatus(Download.Status status) {
        this.progress2 = 0;
        super.setStatus(status);
    }

    @Override
    public String getCategory() {
        return info.getCategory();
    }

    @Override
    public void cancel() {
        WebviewDownloadProxy.getInstance().pauseDownload(info.getId());
    }

    @Override
    public void pause() {
        WebviewDownloadProxy.getInstance().resumeDownload(info.getId());
    }

    @Override
    protected void onStarted() {
        WebviewDownloadProxy.getInstance().cancelDownload(info.getId());
    }

    @Override
    protected void onStopped() {
        WebviewDownloadProxy.getInstance().removeDownload(info.getId());
    }

    @Override
    public String getUrl() {
        return info.getUrl();
    }

    public long getProgress2() {
        return progress2;
    }
}
