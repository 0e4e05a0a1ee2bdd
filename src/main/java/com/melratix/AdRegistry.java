package com.melratix;

import com.melratix.adapter.AdViewAdapter;
import com.melratix.banner.AdBaiduBannerAdapter;
import com.melratix.banner.AdGdtBannerAdapter;
import com.melratix.banner.AdcbxBannerAdapter;
import com.melratix.inters.AdBaiduIntersAdapter;
import com.melratix.inters.AdGdtIntersAdapter;
import com.melratix.inters.AdcbxIntersAdapter;
import com.melratix.splash.AdBaiduSplashAdapter;
import com.melratix.splash.AdGdtSplashAdapter;
import com.melratix.splash.AdcbxSplashAdapter;

import java.util.HashMap;

public class AdRegistry {

    private static AdRegistry mInstance = null;
    private HashMap<String, Class<? extends AdViewAdapter>> mAdapterMap = null;

    private AdRegistry() {
        mAdapterMap = new HashMap<String, Class<? extends AdViewAdapter>>();
    }

    private boolean checkClass(String clazz) {
        try {
            Class<?> cls = Class.forName(clazz);
            return cls != null;

        } catch (Exception ignored) {

        }

        return false;
    }

    public static AdRegistry getInstance() {

        if (mInstance == null) {

            mInstance = new AdRegistry();

            mInstance.loadAdapters();
        }

        return mInstance;
    }

    private void loadAdapters() {

        //初始化百度banner广告
        String BaiduBanner = "com.melratix.banner.AdBaiduBannerAdapter";
        try {
            if (checkClass(BaiduBanner)) {
                AdBaiduBannerAdapter.load(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //初始化百度开屏广告
        String BaiduSplash = "com.melratix.splash.AdBaiduSplashAdapter";
        try {
            if (checkClass(BaiduSplash)) {
                AdBaiduSplashAdapter.load(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //初始化百度插屏广告
        String BaiduInters = "com.melratix.inters.AdBaiduIntersAdapter";
        try {
            if (checkClass(BaiduInters)) {
                AdBaiduIntersAdapter.load(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //初始化广点通开屏广告
        String GdtSplash = "com.melratix.splash.AdGdtSplashAdapter";
        try {
            if (checkClass(GdtSplash)) {
                AdGdtSplashAdapter.load(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //初始化广点通插屏广告
        String GdtInters = "com.melratix.inters.AdGdtIntersAdapter";
        try {
            if (checkClass(GdtInters)) {
                AdGdtIntersAdapter.load(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //初始化广点通banner广告
        String GdtBanner = "com.melratix.banner.AdGdtBannerAdapter";
        try {
            if (checkClass(GdtBanner)) {
                AdGdtBannerAdapter.load(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //初始化cbx的banner广告
        String CbxBanner = "com.melratix.banner.AdcbxBannerAdapter";
        try {
            if (checkClass(CbxBanner)) {
                AdcbxBannerAdapter.load(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //初始化cbx的开屏广告
        String CbxSplash = "com.melratix.splash.AdcbxSplashAdapter";
        try {
            if (checkClass(CbxSplash)) {
                AdcbxSplashAdapter.load(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //初始化cbx的插屏广告
        String CbxInters = "com.melratix.inters.AdcbxIntersAdapter";
        try {
            if (checkClass(CbxInters)) {
                AdcbxIntersAdapter.load(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Class<? extends AdViewAdapter> adapterClassForAdType(String adType) {
        return mAdapterMap.get(adType);
    }

    public void registerClass(String adType, Class<? extends AdViewAdapter> adapterClass) {
        mAdapterMap.put(adType, adapterClass);
    }
}
