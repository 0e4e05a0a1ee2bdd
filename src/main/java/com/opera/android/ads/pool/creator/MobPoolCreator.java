/*
 * Builds an SDK-backed ad pool from a JSON config holding two placement ids, a regular one and a
 * mini one. Gson parses the config, and both ids must be non-empty even though only one is used.
 * The app's package name picks which one goes into the ad source, which is then wrapped in an
 * SdkAdPool with the ad type and the config. Any failure returns null.
 */
package com.opera.android.ads.pool.creator;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.opera.android.utilities.SystemUtil;

import unnamed.AdPool;
import unnamed.AdPoolListener;
import unnamed.KeepConfig;
import unnamed.MobAdSource;
import unnamed.PoolConfig;
import unnamed.PoolCreator;
import unnamed.SdkAdPool;

public final class MobPoolCreator implements PoolCreator {

    @KeepConfig
    private static class MobGdtCfg extends PoolConfig {
        @Expose
        @SerializedName(value = "mini_pos_id")
        String miniPosId;
        @Expose
        @SerializedName(value = "pos_id")
        String posId;

        private MobGdtCfg() {
        }
    }

    private static AdPool createPool(Gson gson, String adType, JsonObject config) {
        try {
            MobGdtCfg mobGdtCfg = gson.fromJson(config, MobGdtCfg.class);
            if (mobGdtCfg == null) {
                return null;
            }
            // Both ids are required up front. Afterwards a package name containing "mini"
            // anywhere, such as one ending in ".mini", selects miniPosId, and any other name
            // selects posId.
            if (TextUtils.isEmpty(mobGdtCfg.posId) || TextUtils.isEmpty(mobGdtCfg.miniPosId)) {
                return null;
            }
            // the "mini" build has its own placement id
            return new SdkAdPool(new MobAdSource(SystemUtil.getContext().getPackageName().contains("mini") ? mobGdtCfg.miniPosId : mobGdtCfg.posId), adType, mobGdtCfg);
        } catch (Throwable e) {
            // Catching Throwable also covers a failing getContext or package-name lookup, which
            // likewise returns null.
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
