/*
 * Builds a configured splash-ad pool backed by a GdtSplashAdLoader with the GDT_SPLASH vendor. The
 * JSON is parsed into GdtCfg, which must carry all four ids. The app's package name then picks the
 * regular or the "mini" id pair for the loader, and the parsed config also goes to ConfiguredPool.
 * Any failure along the way returns null.
 */
package com.opera.android.ads.synpool.creator;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.opera.android.utilities.SystemUtil;

import unnamed.AdPoolSource2;
import unnamed.AdView;
import unnamed.ConfiguredPool;
import unnamed.GdtSplashAdLoader;
import unnamed.PoolCreator;
import unnamed.PoolFactory;

public class SynGdtPoolCreator implements PoolCreator {
    @Override
    public Object create(Gson gson, String poolId, JsonObject json, PoolFactory factory) {
        return createPool(gson, poolId, json, factory);
    }

    public AdPoolSource2 createPool(Gson gson, String id, JsonObject json, PoolFactory factory) {
        try {
            GdtCfg cfg = gson.fromJson(json, GdtCfg.class);
            if (cfg == null) {
                return null;
            }
            if (!cfg.isValid()) {
                return null;
            }
            String appId = cfg.appId;
            String nativeId = cfg.nativeId;
            // Substring test: a package name containing "mini" anywhere selects the mini_app_id
            // and mini_native_id pair.
            if (SystemUtil.getContext().getPackageName().contains("mini")) {
                appId = cfg.miniAppId;
                nativeId = cfg.miniNativeId;
            }
            return new ConfiguredPool(new GdtSplashAdLoader(appId, nativeId, AdView.AdItem.AdVendor.GDT_SPLASH), id, cfg);
        } catch (Throwable ignore) {
            return null;
        }
    }

    static class GdtCfg extends ConfiguredPool.SourceConfig {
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
         * Every id in both pairs must be non-empty, even though a build uses only one pair; a null
         * or "" in any of them rejects the entry.
         */
        private boolean isValid() {
            return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(nativeId)
                    && !TextUtils.isEmpty(miniAppId) && !TextUtils.isEmpty(miniNativeId);
        }
    }
}
