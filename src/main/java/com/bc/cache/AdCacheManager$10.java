/*
 * Dialog click listener bound to one ad: whichever button it is attached to, a click reports
 * action code 10133 for that ad through the manager's static reporter.
 */
package com.bc.cache;

import android.content.DialogInterface;

import com.bc.loader.AdInfo;

// 取消下载
class AdCacheManager$10 implements DialogInterface.OnClickListener {
    final AdInfo adInfo;
    final AdCacheManager manager;

    AdCacheManager$10(AdCacheManager manager, AdInfo adInfo) {
        this.manager = manager;
        this.adInfo = adInfo;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AdCacheManager.reportAction(this.manager, this.adInfo, 10133);
    }
}
