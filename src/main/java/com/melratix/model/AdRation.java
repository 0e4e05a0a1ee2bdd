/*
 * A plain holder that pairs a platform key and suffix with its AdInfo configuration and an Android
 * Context. Every field is null until set.
 */
package com.melratix.model;

import android.content.Context;

public class AdRation {
    /**
     * 广告平台 id
     */
    private String key;

    /**
     * 广告平台配置信息(包含key,secret... )
     */
    private AdInfo adConfig;
    /**
     * 后缀标识
     */
    private String suffix;

    /**
     * Holding the Context here keeps it reachable for as long as this object is.
     */
    private Context context;

    public AdInfo getAdConfig() {
        return adConfig;
    }

    public Context getContext() {
        return context;
    }

    public String getKey() {
        return key;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setAdConfig(AdInfo adConfig) {
        this.adConfig = adConfig;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    /**
     * Nests AdInfo's toString, so the printed text includes every field of the configuration.
     */
    @Override
    public String toString() {
        return "AdRation{" +
                "key='" + key + '\'' +
                ", adConfig=" + adConfig +
                ", suffix='" + suffix + '\'' +
                ", context=" + context +
                '}';
    }
}
