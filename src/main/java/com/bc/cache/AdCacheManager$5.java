/*
 * Runnable that asks one SDK wrapper for an ad's download url. The answer arrives through a nested
 * callback that forwards it to the stored BvgCallBack.
 */
package com.bc.cache;

import com.bc.common.util.Logger;
import com.bc.loader.AdInfo;
import com.bc.loader.AdInfo$BvgCallBack;
import com.bc.wrapper.ISDKWrapper;

// 请求下载链接
class AdCacheManager$5 implements Runnable {
    final ISDKWrapper wrapper;
    final AdInfo adInfo;
    final AdInfo$BvgCallBack callBack;
    final AdCacheManager manager;

    AdCacheManager$5(AdCacheManager manager, ISDKWrapper wrapper, AdInfo adInfo, AdInfo$BvgCallBack callBack) {
        this.manager = manager;
        this.wrapper = wrapper;
        this.adInfo = adInfo;
        this.callBack = callBack;
    }

    @Override
    public void run() {
        try {
            this.wrapper.requestDownloadUrl(this.adInfo, new AdCacheManager$5$1(this));
        } catch (Throwable e) {
            e.printStackTrace();
            Logger.e("AdCacheManager", "exception when request app down url : " + e);
        }
    }
}
