/*
 * Wraps MobSDK startup behind static helpers: registCsjAdSDK starts MobSDK and then passes the
 * given builder to CsjAds.initCsjSDK, while registGdtAdSDK only starts MobSDK.
 */
package com.proxy.advert;

import android.content.Context;

import com.mob.MobSDK;
import com.proxy.advert.csjads.CsjAds;
import com.proxy.advert.csjads.CsjAdsBuilder;

public class MobAdverts{

    /**
     * 获取MobSDK的Context
     *
     * @return Context上下文
     */
    public static Context getContext() {
        return MobSDK.getContext();
    }

    /**
     * 初始化MobSDK
     *
     * @param context 上下文对象
     * @param group 传给MobSDK.init的第二个参数
     * @param secretkey 传给MobSDK.init的第三个参数
     */
    public static void initMobAd(Context context, String group, String secretkey) {
        MobSDK.init(context, group, secretkey);
    }

    private static void initCsjSDK(Context context,CsjAdsBuilder csjAdsBuilder){
        CsjAds.initCsjSDK(context,csjAdsBuilder);
    }

    public static void registGdtAdSDK(Context context){
        // Group and secret key are both null here, and no further setup is done on this path.
        initMobAd(context,null,null);
    }

    public static void registCsjAdSDK(Context context,CsjAdsBuilder csjAdsBuilder){
        // MobSDK is started first, so the CSJ setup always runs after MobSDK has been initialized.
        initMobAd(context,null,null);
        initCsjSDK(context,csjAdsBuilder);
    }
}
