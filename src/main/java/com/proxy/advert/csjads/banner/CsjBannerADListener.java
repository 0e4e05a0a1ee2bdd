/*
 * Adapts the SDK banner load callback: each loaded TTBannerAd is wrapped in a new CsjBannerAd and
 * handed to the subclass's onNewBannerAdLoad.
 */
package com.proxy.advert.csjads.banner;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTBannerAd;

public abstract class CsjBannerADListener implements TTAdNative.BannerAdListener {

    @Override
    public void onBannerAdLoad(TTBannerAd ttBannerAd){
        onNewBannerAdLoad(new CsjBannerAd(ttBannerAd));
    }

    public abstract void onNewBannerAdLoad(CsjBannerAd csjBannerAd);

}
