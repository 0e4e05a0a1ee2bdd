/*
 * Stand-in for the GDT (Tencent) ad SDK, which no registry serves: the banner ad's callbacks.
 */
package com.qq.e.ads.banner2;

import com.qq.e.comm.util.AdError;

public interface UnifiedBannerADListener {
    void onNoAD(AdError adError);
}
