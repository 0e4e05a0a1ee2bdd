/*
 * Receives the download URL resolved for the owning task's ad. An empty result is reported to the
 * cache manager as an error; any other URL is queued with the manager's downloader.
 */
package com.bc.cache;

import android.text.TextUtils;

import com.bc.common.util.Logger;
import com.bc.wrapper.UrlCallback;

 class UrlRequestTask$1 implements UrlCallback {
    final UrlRequestTask owner;

    UrlRequestTask$1(UrlRequestTask urlRequestTask) {
        super();
        this.owner = urlRequestTask;
    }

    @Override
    public void onUrlResult(String url) {
        if (TextUtils.isEmpty(url)) {
            String msg = this.owner.info.getUUID() + " download fail url is null";
            Logger.debug("AdCacheManager", msg);
            // The empty or null URL is passed into the report unchanged.
            this.owner.owner.reportError(this.owner.info, 13, 113, msg, url);
            return;
        }
        this.owner.owner.downloadManager.requestDownload(url, this.owner.info);
        Logger.debug("AdCacheManager", "start download app " + this.owner.info.getUUID());
    }
}
