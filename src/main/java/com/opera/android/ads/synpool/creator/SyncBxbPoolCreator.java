/*
 * Builds a configured splash-ad pool whose source is a SplashAdView made from the JSON's slot id
 * and ad keep time length. The parsed BxbCfg doubles as the pool's SourceConfig. A null parse, an
 * empty slot id or any exception returns null.
 */
package com.opera.android.ads.synpool.creator;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import unnamed.AdPoolSource2;
import unnamed.ConfiguredPool;
import unnamed.PoolCreator;
import unnamed.PoolFactory;
import unnamed.SplashAdView;

public class SyncBxbPoolCreator implements PoolCreator {

    @Override
    public Object create(Gson gson, String poolId, JsonObject json, PoolFactory factory) {
        return createPool(gson, poolId, json, factory);
    }

    public AdPoolSource2 createPool(Gson gson, String id, JsonObject json, PoolFactory factory) {
        try {
            BxbCfg cfg = gson.fromJson(json, BxbCfg.class);
            if (cfg == null) {
                return null;
            }
            if (!cfg.isValid()) {
                return null;
            }
            return new ConfiguredPool(new SplashAdView(cfg.slotId, cfg.adKeepTimeLength), id, cfg);
        } catch (Throwable ignore) {
            return null;
        }
    }

    static class BxbCfg extends ConfiguredPool.SourceConfig {
        @Expose
        @SerializedName("slot_id")
        String slotId;

        /**
         * isValid does not check this, so a missing "ad_keep_time_length" reaches SplashAdView as
         * 0.
         */
        @Expose
        @SerializedName("ad_keep_time_length")
        int adKeepTimeLength;

        /**
         * Only slot_id is required; null and "" both fail.
         */
        private boolean isValid() {
            return !TextUtils.isEmpty(slotId);
        }
    }
}
