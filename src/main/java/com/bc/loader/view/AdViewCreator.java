/*
 * Process-wide factory that binds every builder it creates to the Context given on first access.
 * getInstance creates the single instance lazily, and each create method returns a new native,
 * banner, splash or specific-splash builder.
 */
package com.bc.loader.view;

import android.content.Context;

import com.bc.loader.banner.BannerAd$Builder;
import com.bc.loader.opensdk.BCBannerAd$Builder;
import com.bc.loader.opensdk.BCNativeAd$Builder;
import com.bc.loader.splash.SplashAd$SpecificBuilder;

public class AdViewCreator {
    private static AdViewCreator instance;
    private Context mContext;

    private AdViewCreator(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * The context argument is ignored once an instance exists. For example, getInstance(a)
     * followed by getInstance(b) both return the creator that holds a.
     */
    public static AdViewCreator getInstance(Context context) {
        if (instance == null) {
            instance = new AdViewCreator(context);
        }
        return instance;
    }


    public BCNativeAd$Builder createNativeAdBuilder() {
        return new com.bc.loader.nativeAd.NativeAd$Builder(mContext);
    }

    public BCBannerAd$Builder createBannerAdBuilder() {
        return new BannerAd$Builder(mContext);
    }

    public SplashView$Builder createSplashViewBuilder() {
        return new com.bc.loader.splash.SplashAd$Builder(mContext);
    }

    public SpecificSplashView$Builder createSpecificSplashViewBuilder() {
        return new SplashAd$SpecificBuilder(mContext);
    }

}
