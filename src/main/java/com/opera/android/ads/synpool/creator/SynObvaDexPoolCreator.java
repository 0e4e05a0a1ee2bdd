/*
 * Builds an SdkSynAdPool from a JSON config holding an app id and a placement id, each in a
 * regular and a mini form. Gson parses the config into a private SynPoolConfig subclass, and all
 * four values must be non-empty. The package name selects one consistent pair for the ad source,
 * which is wrapped with the ad type and the config. Every failure path returns null.
 */
package com.opera.android.ads.synpool.creator;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.opera.android.utilities.SystemUtil;

import unnamed.AdPoolListener;
import unnamed.ObvaDexSynAdSource;
import unnamed.KeepConfig;
import unnamed.PoolCreator;
import unnamed.SdkSynAdPool;
import unnamed.SynAdPool;
import unnamed.SynPoolConfig;

public final class SynObvaDexPoolCreator implements PoolCreator {

    @KeepConfig
    private static class MobCfg extends SynPoolConfig {
        @Expose
        @SerializedName(value = "app_id")
        String appId;
        @Expose
        @SerializedName(value = "mini_app_id")
        String miniAppId;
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
            // Every one of the four values is checked, so leaving out either the mini pair or the
            // regular pair rejects the config.
            if (TextUtils.isEmpty(mobCfg.appId) || TextUtils.isEmpty(mobCfg.miniAppId) || TextUtils.isEmpty(mobCfg.posId) || TextUtils.isEmpty(mobCfg.miniPosId)) {
                return null;
            }
            // the "mini" build has its own app and placement id
            String packageName = SystemUtil.getContext().getPackageName();
            // Both ternaries test the same packageName, so the app id and the placement id come
            // from the same variant, either both mini or both regular.
            return new SdkSynAdPool(new ObvaDexSynAdSource(packageName.contains("mini") ? mobCfg.miniAppId : mobCfg.appId, packageName.contains("mini") ? mobCfg.miniPosId : mobCfg.posId), adType, mobCfg);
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
