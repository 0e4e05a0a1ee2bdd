/*
 * A runnable that asks one SDK wrapper to resolve the download URL for one ad. The callback it
 * hands over continues into the download manager.
 */
package com.bc.cache;

import com.bc.common.util.Logger;
import com.bc.loader.AdInfo;
import com.bc.wrapper.ISDKWrapper;

 class UrlRequestTask implements Runnable {
    AdInfo info;
    final AdCacheManager owner;
    private ISDKWrapper requester;

    UrlRequestTask(AdCacheManager adCacheManager, ISDKWrapper iSDKWrapper, AdInfo adInfo) {
        super();
        this.owner = adCacheManager;
        this.requester = iSDKWrapper;
        this.info = adInfo;
    }

    @Override
    public void run() {
        try {
            this.requester.requestDownloadUrl(this.info, new UrlRequestTask$1(this));
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("AdCacheManager", "exception when request download url : " + e);
        }
    }
}
