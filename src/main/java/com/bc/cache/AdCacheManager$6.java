/*
 * Runnable that asks one SDK wrapper for an ad's web url, with the result forwarded to the stored
 * BvgCallBack through a nested callback.
 */
package com.bc.cache;

import com.bc.common.util.Logger;
import com.bc.loader.AdInfo;
import com.bc.loader.AdInfo$BvgCallBack;
import com.bc.wrapper.ISDKWrapper;

// 请求网页链接
class AdCacheManager$6 implements Runnable {
    final ISDKWrapper wrapper;
    final AdInfo adInfo;
    final AdInfo$BvgCallBack callBack;
    final AdCacheManager manager;

    AdCacheManager$6(AdCacheManager manager, ISDKWrapper wrapper, AdInfo adInfo, AdInfo$BvgCallBack callBack) {
        this.manager = manager;
        this.wrapper = wrapper;
        this.adInfo = adInfo;
        this.callBack = callBack;
    }

    @Override
    public void run() {
        try {
            this.wrapper.requestWebUrl(this.adInfo, new AdCacheManager$6$1(this));
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("AdCacheManager", "exception when request web url : " + e);
        }
    }
}
