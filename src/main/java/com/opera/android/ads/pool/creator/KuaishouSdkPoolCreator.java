/*
 * Builds an `AutoFetchSourcePool` around a `KsAdLoader` from a JSON config read by Gson. Only a
 * native id reaches the loader: `mini_native_id` when the package name contains mini, `native_id`
 * otherwise. A null config, any empty id, or any `Throwable` returns null.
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
import unnamed.KsAdLoader;
import unnamed.PoolCreator;
import unnamed.PoolFactory;

public class KuaishouSdkPoolCreator implements PoolCreator {

    static class KuaishouSdkCfg extends AutoFetchSourcePool.FetchConfig {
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
         * Requires all four ids, including both app ids, although `buildPool` passes neither app
         * id to the loader.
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
            KuaishouSdkCfg cfg = gson.fromJson(rawConf, KuaishouSdkCfg.class);
            if (cfg == null) {
                return null;
            }
            if (!cfg.isComplete()) {
                return null;
            }
            String nativeId = cfg.nativeId;
            String packageName = SystemUtil.getContext().getPackageName();
            // For example, a package name such as app.mini selects `mini_native_id`, while any
            // name without mini keeps `native_id`.
            if (packageName.contains("mini")) {
                nativeId = cfg.miniNativeId;
            }
            return new AutoFetchSourcePool(new KsAdLoader(nativeId), id, cfg);
        } catch (Throwable t) {
        }

        return null;
    }
}
