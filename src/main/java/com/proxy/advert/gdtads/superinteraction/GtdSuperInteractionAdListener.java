/*
 * Wraps the SDK interstitial listener's no-ad callback, copying the error code and message into a
 * GdtAdError passed to subclasses.
 */
package com.proxy.advert.gdtads.superinteraction;

import com.proxy.advert.gdtads.GdtAdError;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

public abstract class GtdSuperInteractionAdListener implements UnifiedInterstitialADListener {
    /**
     * Subclasses handle failures here, since onNoAD forwards each SDK error to this method.
     */
    public abstract void newOnNoAD(GdtAdError error);

    @Override
    public void onNoAD(AdError adError) {
        newOnNoAD(new GdtAdError(adError.getErrorCode(), adError.getErrorMsg()));
    }
}
