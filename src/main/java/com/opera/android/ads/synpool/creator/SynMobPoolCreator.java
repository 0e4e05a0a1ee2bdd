/*
 * Builds an SdkSynAdPool from a JSON config holding a regular and a mini placement id. Gson parses
 * the config, and both ids must be non-empty. The app's package name decides which id goes into
 * the ad source, which is wrapped with the ad type and the parsed config. Any failure returns null
 * instead of throwing.
 */
package com.opera.android.ads.synpool.creator;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.opera.android.utilities.SystemUtil;

import unnamed.AdPoolListener;
import unnamed.KeepConfig;
import unnamed.MobSynAdSource;
import unnamed.PoolCreator;
import unnamed.SdkSynAdPool;
import unnamed.SynAdPool;
import unnamed.SynPoolConfig;

public final class SynMobPoolCreator implements PoolCreator {

    /**
     * Extends SynPoolConfig rather than PoolConfig, matching the SdkSynAdPool it is passed to.
     */
    @KeepConfig
    private static class MobCfg extends SynPoolConfig {
        @Expose
        @SerializedName(value = "mini_pos_id")
        String miniPosId;
        @Expose
        @SerializedName(value = "pos_id")
        String posId;

        private MobCfg() {
        }
    }

    private static SynAdPool createPool(Gson gson, String adType, JsonObject config) {
        try {
            MobCfg mobCfg = gson.fromJson(config, MobCfg.class);
            if (mobCfg == null) {
                return null;
            }
            // Both ids are required even though only one is used. A package name containing "mini"
            // selects miniPosId, and any other name selects posId.
            if (TextUtils.isEmpty(mobCfg.posId) || TextUtils.isEmpty(mobCfg.miniPosId)) {
                return null;
            }
            // the "mini" build has its own placement id
            return new SdkSynAdPool(new MobSynAdSource(SystemUtil.getContext().getPackageName().contains("mini") ? mobCfg.miniPosId : mobCfg.posId), adType, mobCfg);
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
