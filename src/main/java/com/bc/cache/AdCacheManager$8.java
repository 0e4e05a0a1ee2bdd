/*
 * Runnable that chooses between an app download and a plain file download for an ad, based on its
 * md5 and size.
 */
package com.bc.cache;

import android.text.TextUtils;

import com.bc.loader.AdInfo;

// 有MD5且小于50MB时按应用下载，否则按文件下载
class AdCacheManager$8 implements Runnable {
    final AdInfo adInfo;
    final AdCacheManager manager;

    AdCacheManager$8(AdCacheManager manager, AdInfo adInfo) {
        this.manager = manager;
        this.adInfo = adInfo;
    }

    @Override
    public void run() {
        // Requires a non-null ad, a non-empty package name, and either an md5 or a positive size;
        // otherwise nothing is downloaded.
        if (this.adInfo != null && !TextUtils.isEmpty(this.adInfo.getDownPkgName()) && (!TextUtils.isEmpty(this.adInfo.getAppMd5()) || this.adInfo.getDownAppSize() > 0)) {
            long downloadSize = this.adInfo.getDownAppSize();
            // For example, an md5 with size 10485760 goes to downloadApp. No md5 with size
            // 60000000, or a size of exactly 52428800, goes to downloadFile. An md5 with size 0
            // downloads nothing.
            if (TextUtils.isEmpty(this.adInfo.getAppMd5()) || downloadSize <= 0 || downloadSize >= 52428800L) {
                if (downloadSize > 0) {
                    this.manager.downloadFile(this.adInfo);
                }
                return;
            }
            this.manager.downloadApp(this.adInfo);
        }
    }
}
