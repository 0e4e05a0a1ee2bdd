/*
 * Web view listener for an ad that supplies no url of its own and ignores download requests. It
 * only reports page events: code 38 as 50212, and code 39 as 50213 with the cost time when the
 * parameter map has one.
 */
package com.bc.cache;

import com.bc.aidl.IWebViewListener$Stub;
import com.bc.loader.AdInfo;

import java.util.Map;

class AdCacheManager$17 extends IWebViewListener$Stub {
    final AdInfo adInfo;
    final AdCacheManager manager;

    AdCacheManager$17(AdCacheManager manager, AdInfo adInfo) {
        this.manager = manager;
        this.adInfo = adInfo;
    }

    @Override
    public String getUrl() {
        // An empty url means this listener gives the page no address.
        return "";
    }

    @Override
    public void requestDownload(String url) {
    }

    @Override
    public void action(int actionType, Map params) {
        switch (actionType) {
            case 38:
                AdCacheManager.reportAction(this.manager, this.adInfo, 50212);
                return;
            case 39:
                if (params == null || !params.containsKey("costTime")) {
                    AdCacheManager.reportAction(this.manager, this.adInfo, 50213);
                    return;
                } else {
                    // costTime must be a Long instance, or the cast throws.
                    AdCacheManager.reportActionWithTime(this.manager, this.adInfo, 50213, ((Long) params.get("costTime")).longValue());
                    return;
                }
            // All other action codes are dropped.
            default:
        }
    }
}
