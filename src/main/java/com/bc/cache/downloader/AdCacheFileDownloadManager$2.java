package com.bc.cache.downloader;

import com.bc.common.util.AdStateUtils;
import com.bc.common.util.Logger;
import com.bc.loader.AdInfo;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;

class AdCacheFileDownloadManager$2 extends FileDownloadSampleListener {

    final AdInfo info;
    final String fileName;
    final AdCacheFileDownloadManager owner;

    AdCacheFileDownloadManager$2(AdCacheFileDownloadManager adCacheFileDownloadManager, AdInfo info, String str) {
        super();
        this.owner = adCacheFileDownloadManager;
        this.info = info;
        this.fileName = str;
    }

    protected void completed(BaseDownloadTask task) {
        this.owner.handler.sendEmptyMessage(20);
        Logger.debug("AdCacheFileDownloadManager", "download completed. uuid:" + this.info.getUUID());
        if (task != null) {
            this.info.setAppDownloadFile(task.getPath());
            this.owner.callback.onDownloadComplete(this.info, task.getPath(), task.getUrl());
            AdCacheFileDownloadManager.accessScanFile(this.owner, this.owner.context, task.getPath());
        }
        AdCacheFileDownloadManager.accessRemoveFromMaps(this.owner, this.info.getUUID(), this.fileName);
    }

    protected void error(BaseDownloadTask task, Throwable th) {
        boolean isNetworkConnected = AdStateUtils.isNetworkConnected(this.owner.context);
        this.owner.callback.onDownloadFailed(this.info, task.getUrl(), th, isNetworkConnected);
        if (isNetworkConnected) {
            this.owner.handler.sendEmptyMessage(19);
            Logger.debug("AdCacheFileDownloadManager", "download error. uuid:" + this.info.getUUID() + " errorMsg: " + th);
            AdCacheFileDownloadManager.accessRemoveFromMaps(this.owner, this.info.getUUID(), this.fileName);
        }
    }

    protected void progress(BaseDownloadTask task, int i, int i2) {
        Logger.debug("AdCacheFileDownloadManager", "progress started. uuid:" + this.info.getUUID() + ", soFarBytes = " + i + ", totalBytes = " + i2);
        if (i2 <= 0) {
            return;
        }
        float totalBytes = 1.0f * ((float) i2);
        float f = 100.0f * (((float) i) / totalBytes);
        this.owner.callback.onDownloadProgress(this.info, (int) f);
    }

    protected void started(BaseDownloadTask task) {
        this.owner.callback.onDownloadStart(this.info, this.fileName, task.getUrl());
        Logger.debug("AdCacheFileDownloadManager", "download started. uuid:" + this.info.getUUID());
    }

    protected void warn(BaseDownloadTask task) {
        super.warn(task);
    }
}
