/*
 * Adapts the SDK splash listener so a no-ad failure reaches subclasses as a GdtAdError carrying
 * the same code and message.
 */
package com.proxy.advert.gdtads.splash;

import com.proxy.advert.gdtads.GdtAdError;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

public abstract class GdtSplashAdListener implements SplashADListener {
    public abstract void newOnNoAD(GdtAdError error);

    @Deprecated
    @Override
    public void onNoAD(AdError adError) {
        newOnNoAD(new GdtAdError(adError.getErrorCode(), adError.getErrorMsg()));
    }
}
