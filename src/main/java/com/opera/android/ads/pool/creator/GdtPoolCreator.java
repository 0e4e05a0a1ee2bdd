/*
 * Builds an `AutoFetchSourcePool` around a `GdtAdLoader` from a JSON config that must carry both a
 * regular and a mini pair of app and native ids. The running app's package name picks the pair: a
 * name containing mini gets the mini ids. A null config, any empty id, or any `Throwable` returns
 * null.
 */
package com.opera.android.ads.pool.creator;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.opera.android.utilities.SystemUtil;

import unnamed.AdPoolSource;
import unnamed.AutoFetchSourcePool;
import unnamed.GdtAdLoader;
import unnamed.PoolCreator;
import unnamed.PoolFactory;

public class GdtPoolCreator implements PoolCreator {

    static class GdtCfg extends AutoFetchSourcePool.FetchConfig {
        @Expose
        @SerializedName("app_id")
        String appId;

        @Expose
        @SerializedName("native_id")
        String nativeId;

        @Expose
        @SerializedName("mini_app_id")
        String miniAppId;

        @Expose
        @SerializedName("mini_native_id")
        String miniNativeId;

        /**
         * All four ids are required even though only one pair is used, so a config still needs
         * both pairs.
         */
        private boolean isComplete() {
            return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(nativeId) &&
                    !TextUtils.isEmpty(miniAppId) && !TextUtils.isEmpty(miniNativeId);
        }
    }

    @Override
    public Object createPool(Gson gson, String id, JsonObject rawConf, PoolFactory factory) {
        return buildPool(gson, id, rawConf, factory);
    }

    public AdPoolSource buildPool(Gson gson, String id, JsonObject rawConf, PoolFactory factory) {
        try {
            GdtCfg cfg = gson.fromJson(rawConf, GdtCfg.class);
            if (cfg == null) {
                return null;
            }
            if (!cfg.isComplete()) {
                return null;
            }
            String gdtAppId = cfg.appId;
            String gdtNativeId = cfg.nativeId;
            String packageName = SystemUtil.getContext().getPackageName();
            // For example, a package name ending in .mini passes `mini_app_id` and
            // `mini_native_id`, while any name without mini passes `app_id` and `native_id`.
            if (packageName.contains("mini")) {
                gdtAppId = cfg.miniAppId;
                gdtNativeId = cfg.miniNativeId;
            }
            return new AutoFetchSourcePool(new GdtAdLoader(gdtAppId, gdtNativeId), id, cfg);
        } catch (Throwable t) {
        }

        return null;
    }
}
