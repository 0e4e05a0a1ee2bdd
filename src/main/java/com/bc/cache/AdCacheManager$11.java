/*
 * Dialog click listener that, on any click, resumes the held download by passing its stored type
 * and ad unchanged to the manager's continueDownload.
 */
package com.bc.cache;

import android.content.DialogInterface;

import com.bc.loader.AdInfo;

// 允许下载
class AdCacheManager$11 implements DialogInterface.OnClickListener {
    final int type;
    final AdInfo adInfo;
    final AdCacheManager manager;

    AdCacheManager$11(AdCacheManager manager, int type, AdInfo adInfo) {
        this.manager = manager;
        this.type = type;
        this.adInfo = adInfo;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.manager.continueDownload(this.type, this.adInfo);
    }
}
