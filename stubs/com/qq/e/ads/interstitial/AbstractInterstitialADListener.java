/*
 * Stand-in for the GDT (Tencent) ad SDK, which no registry serves: the older interstitial
 * ad's callbacks.
 */
package com.qq.e.ads.interstitial;

import com.qq.e.comm.util.AdError;

public abstract class AbstractInterstitialADListener {
    public void onNoAD(AdError adError) {
    }
}
