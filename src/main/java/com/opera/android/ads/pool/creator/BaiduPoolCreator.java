/*
 * Builds an SDK-backed ad pool from a JSON config. Gson maps the config onto a private config
 * class, and both the app id and the native id must be non-empty. These two become the ad source,
 * which is wrapped in an SdkAdPool along with the ad type and the parsed config. Any failure,
 * including a parse exception, returns null instead of throwing.
 */
package com.opera.android.ads.pool.creator;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import unnamed.AdPool;
import unnamed.AdPoolListener;
import unnamed.BaiduAdSource;
import unnamed.KeepConfig;
import unnamed.PoolConfig;
import unnamed.PoolCreator;
import unnamed.SdkAdPool;

public final class BaiduPoolCreator implements PoolCreator {

    @KeepConfig
    private static class BaiduCfg extends PoolConfig {
        @Expose
        @SerializedName(value = "app_id")
        String appId;
        @Expose
        @SerializedName(value = "native_id")
        String nativeId;

        private BaiduCfg() {
        }
    }

    private static AdPool createPool(Gson gson, String adType, JsonObject config) {
        try {
            BaiduCfg baiduCfg = gson.fromJson(config, BaiduCfg.class);
            // Gson returns null when config itself is null, which this check catches.
            if (baiduCfg == null) {
                return null;
            }
            if (TextUtils.isEmpty(baiduCfg.appId) || TextUtils.isEmpty(baiduCfg.nativeId)) {
                return null;
            }
            return new SdkAdPool(new BaiduAdSource(baiduCfg.appId, baiduCfg.nativeId), adType, baiduCfg);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The listener is ignored, and the call goes to the static overload.
     */
    @Override
    public final Object createPool(Gson gson, String adType, JsonObject config, AdPoolListener listener) {
        return createPool(gson, adType, config);
    }
}
