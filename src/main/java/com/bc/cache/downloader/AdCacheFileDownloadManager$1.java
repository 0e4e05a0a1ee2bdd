package com.bc.cache.downloader;

import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;

class AdCacheFileDownloadManager$1 implements FilenameFilter {
    final AdCacheFileDownloadManager owner;
    final long timestamp;

    AdCacheFileDownloadManager$1(AdCacheFileDownloadManager adCacheFileDownloadManager, long timestamp) {
        super();
        this.owner = adCacheFileDownloadManager;
        this.timestamp = timestamp;
    }

    @Override
    public boolean accept(File dir, String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }

        long lastModified = new File(dir, name).lastModified();
        return Math.abs(this.timestamp - lastModified) > AdCacheFileDownloadManager.expiryMillis;
    }
}
