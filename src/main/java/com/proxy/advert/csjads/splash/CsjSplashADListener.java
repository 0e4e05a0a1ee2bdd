/*
 * Turns the SDK splash-load callback into onNewSplashAdLoad, wrapping the loaded ad in a
 * CsjSplashAd first.
 */
package com.proxy.advert.csjads.splash;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;

public abstract class CsjSplashADListener implements TTAdNative.SplashAdListener {

    public abstract void onNewSplashAdLoad(CsjSplashAd csjSplashAd);

    @Override
    @Deprecated
    public void onSplashAdLoad(TTSplashAd ttSplashAd) {
        // The braces create an anonymous subclass of CsjSplashAd that adds no members.
        onNewSplashAdLoad(new CsjSplashAd(ttSplashAd){});
    }
}
