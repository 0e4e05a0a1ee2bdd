package com.obvadex.b.start;

import android.app.Activity;
import android.content.Context;

import com.obvadex.b.ObvaDexLoadClass;
import com.obvadex.b.main.ObvaDexAdNative;
import com.obvadex.b.main.ObvaDexAdNative.ObvaDexBannerADListener;
import com.obvadex.b.main.ObvaDexAdNative.ObvaDexInformationListener;
import com.obvadex.b.main.ObvaDexAdNative.ObvaDexNativesListener;
import com.obvadex.b.main.ObvaDexAdNative.ObvaDexTemplateListener;
import com.obvadex.b.main.ObvaDexAdNative.ObvadexInterstitialADListener;
import com.obvadex.b.main.ObvaDexAdNative.RewardVideoAdListener;
import com.obvadex.b.main.ObvaDexAdNative.SplashListener;
import com.obvadex.b.main.info.ObvaDexAD;

public class MyObvaDexAdNative extends ObvaDexLoadClass implements ObvaDexAdNative {


    @Override
    public void init(Context context, String key, String secret, boolean isIndependent) {

    }



    @Override
    public void onCreatTemplateAd(Activity activity, ObvaDexAD obvadexAD, ObvaDexTemplateListener obvaDexTemplateListener) {
        loadDexClass(activity, "com." + metaName
                        + ".ObvaDexMainSDK", "ObvaDexMainSDK",
                new Class[]{Activity.class, ObvaDexAD.class, ObvaDexTemplateListener.class}, activity, obvadexAD, obvaDexTemplateListener);
    }

    @Override
    public void onCreateAdInformation(Context context, ObvaDexAD obvadexAD, ObvaDexNativesListener obvaDexNativesListener) {
        loadDexClass(context, "com." + metaName
                        + ".ObvaDexMainSDK", "ObvaDexMainSDK",
                new Class[]{Context.class, ObvaDexAD.class, ObvaDexNativesListener.class}, context, obvadexAD, obvaDexNativesListener);
    }

    @Override
    public void onCreateAdNative(Context context, ObvaDexAD obvadexAD, ObvaDexInformationListener obvaDexInformationListener) {
        loadDexClass(context, "com." + metaName
                        + ".ObvaDexMainSDK", "ObvaDexMainSDK",
                new Class[]{Context.class, ObvaDexAD.class, ObvaDexInformationListener.class}, context, obvadexAD, obvaDexInformationListener);
    }

    @Override
    public void onCreateAdSplash(Activity activity, ObvaDexAD obvadexAD, SplashListener splashListener) {
        loadDexClass(activity, "com." + metaName
                        + ".ObvaDexMainSDK", "ObvaDexMainSDK",
                new Class[]{Activity.class, ObvaDexAD.class, SplashListener.class}, activity, obvadexAD, splashListener);
    }

    @Override
    public void onCreateBanner(Activity activity, ObvaDexAD obvadexAD, ObvaDexBannerADListener obvaDexBannerADListener) {
        loadDexClass(activity, "com." + metaName
                        + ".ObvaDexMainSDK", "ObvaDexMainSDK",
                new Class[]{Activity.class, ObvaDexAD.class, ObvaDexBannerADListener.class}, activity, obvadexAD, obvaDexBannerADListener);
    }

    @Override
    public void onCreateInterstitial(Activity activity, ObvaDexAD obvadexAD, ObvadexInterstitialADListener obvadexInterstitialADListener) {
        loadDexClass(activity, "com." + metaName
                        + ".ObvaDexMainSDK", "ObvaDexMainSDK",
                new Class[]{Activity.class, ObvaDexAD.class, ObvadexInterstitialADListener.class}, activity, obvadexAD, obvadexInterstitialADListener);
    }

    @Override
    public void onCreateRewordAd(Context context, ObvaDexAD obvadexAD, RewardVideoAdListener rewardVideoAdListener) {
        loadDexClass(context, "com." + metaName
                        + ".ObvaDexMainSDK", "ObvaDexMainSDK",
                new Class[]{Context.class, ObvaDexAD.class, RewardVideoAdListener.class}, context, obvadexAD, rewardVideoAdListener);
    }


}
