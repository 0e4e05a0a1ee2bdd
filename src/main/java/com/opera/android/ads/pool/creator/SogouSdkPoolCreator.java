/*
 * Builds an SDK-backed ad pool from a JSON config with an app id and an "mid" value. Gson parses
 * the config into a private class, and both values must be non-empty. The ad source is made from
 * both values and wrapped in an SdkAdPool with the ad type and the parsed config. Parse errors,
 * missing values and exceptions all return null.
 */
package com.opera.android.ads.pool.creator;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import unnamed.AdPool;
import unnamed.AdPoolListener;
import unnamed.KeepConfig;
import unnamed.PoolConfig;
import unnamed.PoolCreator;
import unnamed.SdkAdPool;
import unnamed.SogouAdSource;

public final class SogouSdkPoolCreator implements PoolCreator {

    @KeepConfig
    private static class SogouSdkCfg extends PoolConfig {
        @Expose
        @SerializedName(value = "app_id")
        String appId;
        @Expose
        @SerializedName(value = "mid")
        String mid;

        private SogouSdkCfg() {
        }
    }

    private static AdPool createPool(Gson gson, String adType, JsonObject config) {
        try {
            SogouSdkCfg sogouSdkCfg = gson.fromJson(config, SogouSdkCfg.class);
            // Gson yields null for a null config, so this returns null instead of failing on field
            // access.
            if (sogouSdkCfg == null) {
                return null;
            }
            // An empty string counts as missing, just like an absent key, because
            // TextUtils.isEmpty treats both alike.
            if (TextUtils.isEmpty(sogouSdkCfg.appId) || TextUtils.isEmpty(sogouSdkCfg.mid)) {
                return null;
            }
            return new SdkAdPool(new SogouAdSource(sogouSdkCfg.appId, sogouSdkCfg.mid), adType, sogouSdkCfg);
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
