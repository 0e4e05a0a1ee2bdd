/*
 * Wraps the SDK banner listener's no-ad callback, copying the error code and message into a
 * GdtAdError passed to subclasses.
 */
package com.proxy.advert.gdtads.superbanner;

import com.proxy.advert.gdtads.GdtAdError;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.comm.util.AdError;

public abstract class GdtSuperBannerAdListener implements UnifiedBannerADListener {
    /**
     * Subclasses implement this in place of onNoAD, which forwards every SDK failure here.
     */
    public abstract void newOnNoAD(GdtAdError error);

    @Deprecated
    @Override
    public void onNoAD(AdError adError) {
        newOnNoAD(new GdtAdError(adError.getErrorCode(), adError.getErrorMsg()));
    }
}
