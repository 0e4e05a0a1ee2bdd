/*
 * Builds an `AutoFetchSourcePool` around a `TouTiaoAdLoader` from a Gson-parsed config holding a
 * regular and a mini pair of app and native ids. If the running app's package name contains mini,
 * the mini pair is used; otherwise the regular pair is. A null config, any empty id, or any
 * `Throwable` gives null.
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
import unnamed.PoolCreator;
import unnamed.PoolFactory;
import unnamed.TouTiaoAdLoader;

public class ToutiaoSdkPoolCreator implements PoolCreator {

    static class ToutiaoSdkCfg extends AutoFetchSourcePool.FetchConfig {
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
         * All four ids must be non-empty, so a config carrying only the pair this build uses is
         * rejected.
         */
        public boolean isComplete() {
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
            ToutiaoSdkCfg cfg = gson.fromJson(rawConf, ToutiaoSdkCfg.class);
            if (cfg == null) {
                return null;
            }
            if (!cfg.isComplete()) {
                return null;
            }
            String toutiaoAppId = cfg.appId;
            String toutiaoNativeId = cfg.nativeId;
            String packageName = SystemUtil.getContext().getPackageName();
            // The app and native ids switch together, so the loader never gets a regular id mixed
            // with a mini one. For example, package app.mini gets both mini ids.
            if (packageName.contains("mini")) {
                toutiaoAppId = cfg.miniAppId;
                toutiaoNativeId = cfg.miniNativeId;
            }
            return new AutoFetchSourcePool(new TouTiaoAdLoader(toutiaoAppId, toutiaoNativeId), id, cfg);
        } catch (Throwable t) {
        }

        return null;
    }
}
