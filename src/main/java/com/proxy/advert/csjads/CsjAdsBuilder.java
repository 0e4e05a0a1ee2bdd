/*
 * Lets callers configure the CSJ ad SDK through a builder whose chained setters keep the
 * CsjAdsBuilder type; MobAdverts.registCsjAdSDK hands such a builder to CsjAds.initCsjSDK.
 */
package com.proxy.advert.csjads;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTDownloadEventLogger;

/**
 * Each setter delegates to TTAdConfig.Builder and casts the result back, so chained calls stay on
 * CsjAdsBuilder. The cast holds only if the parent setter returns this same builder; otherwise it
 * throws ClassCastException.
 */
public class CsjAdsBuilder extends TTAdConfig.Builder{

    /**
     * None of the setters adds logic; each passes its value to TTAdConfig.Builder and only narrows
     * the return type, e.g. new CsjAdsBuilder().appId(id).debug(true) is still a CsjAdsBuilder.
     */
    @Override
    public CsjAdsBuilder appId(String appId){
        return (CsjAdsBuilder) super.appId(appId);
    }

    @Override
    public CsjAdsBuilder appName(String appName){return (CsjAdsBuilder) super.appName(appName);}

    @Override
    public CsjAdsBuilder titleBarTheme(int theme){return (CsjAdsBuilder) super.titleBarTheme(theme);}

    @Override
    public CsjAdsBuilder allowShowNotify(boolean allow){return (CsjAdsBuilder) super.allowShowNotify(allow);}

    @Override
    public CsjAdsBuilder debug(boolean debug){return (CsjAdsBuilder) super.debug(debug);}

    /**
     * Varargs: a call with no arguments passes an empty int array to the parent setter.
     */
    @Override
    public CsjAdsBuilder directDownloadNetworkType(int... networkTypes){return (CsjAdsBuilder) super.directDownloadNetworkType(networkTypes);}

    @Override
    public CsjAdsBuilder useTextureView(boolean useTextureView){return (CsjAdsBuilder) super.useTextureView(useTextureView);}

    @Override
    public CsjAdsBuilder allowShowPageWhenScreenLock(boolean allow){return (CsjAdsBuilder) super.allowShowPageWhenScreenLock(allow);}

    @Override
    public CsjAdsBuilder supportMultiProcess(boolean support){return (CsjAdsBuilder) super.supportMultiProcess(support);}

    @Override
    public CsjAdsBuilder ttDownloadEventLogger(TTDownloadEventLogger logger){return (CsjAdsBuilder) super.ttDownloadEventLogger(logger);}

    @Override
    public CsjAdsBuilder paid(boolean paid){return (CsjAdsBuilder) super.paid(paid);}

    @Override
    public CsjAdsBuilder gender(int gender){return (CsjAdsBuilder) super.gender(gender);}

    @Override
    public CsjAdsBuilder keywords(String keywords){return (CsjAdsBuilder) super.keywords(keywords);}

    @Override
    public CsjAdsBuilder data(String data){return (CsjAdsBuilder) super.data(data);}

    @Override
    public CsjAdsBuilder age(int age){return (CsjAdsBuilder) super.age(age);}

    /**
     * Returns the parent's TTAdConfig unchanged, so the built config is whatever
     * TTAdConfig.Builder assembles from the values set through the chained setters above.
     */
    @Override
    public TTAdConfig build(){
        return super.build();
    }
}
