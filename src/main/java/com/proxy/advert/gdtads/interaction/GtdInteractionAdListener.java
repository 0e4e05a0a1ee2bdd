/*
 * Adapts the SDK's interstitial listener so subclasses receive load failures as the proxy's own
 * GdtAdError through newOnNoAD instead of the SDK error type.
 */
package com.proxy.advert.gdtads.interaction;

import com.proxy.advert.gdtads.GdtAdError;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.comm.util.AdError;

public abstract class GtdInteractionAdListener extends AbstractInterstitialADListener {
    public abstract void newOnNoAD(GdtAdError error);

    @Override
    @Deprecated
    public void onNoAD(AdError adError) {
        // Copies only the error code and message, so the SDK error is never handed to subclasses.
        // A null adError would throw here before newOnNoAD runs.
        this.newOnNoAD(new GdtAdError(adError.getErrorCode(), adError.getErrorMsg()));
    }
}
