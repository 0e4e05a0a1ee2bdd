/*
 * Contract for a factory that produces native, banner and splash ad builders, each bound to the
 * supplied Context.
 */
package com.bc.loader.opensdk;

import android.content.Context;

import com.bc.loader.view.SplashView$Builder;

public interface BCAdViewCreator {
    BCNativeAd$Builder createNativeAdBuilder(Context context);

    BCBannerAd$Builder createBannerAdBuilder(Context context);

    SplashView$Builder createSplashViewBuilder(Context context);
}
