/*
 * Static entry points for the four ad kinds: each load call hands the key, container and listener
 * to the matching singleton manager for the given Context. destroy fans out to all four managers,
 * so one key releases whatever splash, interstitial, banner or native ad was loaded under it.
 */
package com.melratix.manager;

import android.content.Context;
import android.view.ViewGroup;

import com.melratix.callback.AdBannerListener;
import com.melratix.callback.AdIntersListener;
import com.melratix.callback.AdNativeListener;
import com.melratix.callback.AdSplashListener;

/**
 * 用途：广告核心管理类
 */

public final class CoreManager {
    /**
     * The private constructor keeps the class from being instantiated, since every member is
     * static.
     */
    private CoreManager() {
    }

    ////////////////////////////////////////////////// 开屏 ////////////////////////////////////////////////////
    //    开屏广告，splashContainer -> 要添加到的容器
    public static void loadSplashAd(final Context context, String key, final ViewGroup splashContainer, final AdSplashListener adSplashListener) {
        SplashManager.getInstance(context).loadAd(key, splashContainer, adSplashListener);
    }

    ////////////////////////////////////////////////// 插屏 ////////////////////////////////////////////////////
    public static void loadIntersAd(final Context mContext, String key, final AdIntersListener adIntersListener) {
        IntersManager.getInstance(mContext).loadIntersAd(key, adIntersListener);
    }


    ////////////////////////////////////////////////// 原生 ////////////////////////////////////////////////////
    public static void fetchNativeAd(final Context context, String key, final AdNativeListener mAdNativeListener) {
        AdNativeManager.getInstance(context).fetchAd(key, mAdNativeListener);
    }

    //////////////////////////////////////////////////banner 广告///////////////////////////////////////////////////
    public static void loadBannerAd(final Context context, String key, ViewGroup bannerContainer, final AdBannerListener adBannerListener) {
        AdViewBannerManager.getInstance(context).loadAd(key, bannerContainer, adBannerListener);
    }

    /**
     * This overload also passes an explicit width and height to the banner manager. The other
     * overload leaves the size to the manager.
     */
    public static void loadBannerAd(final Context context, String key, int width, int height, ViewGroup bannerContainer, final AdBannerListener adBannerListener) {
        AdViewBannerManager.getInstance(context).loadAd(key, width, height, bannerContainer, adBannerListener);
    }

    ////////////////////////////////////////////////// 回收广告 ////////////////////////////////////////////////////
    public static void destroy(String key, Context context) {
        // Each manager is asked even if nothing was loaded under this key. IntersManager, for
        // example, does nothing when it has no adapter stored for the key.
        IntersManager.getInstance(context).destroy(key);
        SplashManager.getInstance(context).destroy(key);
        AdViewBannerManager.getInstance(context).destroy(key);
        AdNativeManager.getInstance(context).destroy(key);
    }
}
