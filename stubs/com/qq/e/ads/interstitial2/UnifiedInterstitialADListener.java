/*
 * Stand-in for the GDT (Tencent) ad SDK, which no registry serves: the interstitial ad's
 * callbacks.
 */
package com.qq.e.ads.interstitial2;

import com.qq.e.comm.util.AdError;

public interface UnifiedInterstitialADListener {
    void onNoAD(AdError adError);
}
