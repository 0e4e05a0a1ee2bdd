/*
 * Entry point that hands out native and banner ad builders by delegating to the process-wide
 * AdViewCreator.
 */
package com.bc.loader.opensdk;

import android.content.Context;

import com.bc.loader.view.AdViewCreator;

public class BCAdManager {
    private static BCAdManager mBCAdManager = null;

    public static BCAdManager get() {
        if (mBCAdManager == null) {
            mBCAdManager = new BCAdManager();
        }
        return mBCAdManager;
    }

    /**
     * The context matters only on the first AdViewCreator.getInstance call. Later calls reuse the
     * creator built with that first context.
     */
    public BCBannerAd$Builder createBannerAdBuilder(Context context) {
        return AdViewCreator.getInstance(context).createBannerAdBuilder();
    }

    public BCNativeAd$Builder createNativeAdBuilder(Context context) {
        return AdViewCreator.getInstance(context).createNativeAdBuilder();
    }
}
