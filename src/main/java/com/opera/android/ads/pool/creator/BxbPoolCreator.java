/*
 * Parses the JSON config into `BxbCfg` with Gson. When `slot_id` is non-empty, it builds an
 * `AutoFetchSourcePool` that loads through a `DrarinoAdLoader` for that slot. A null config, a
 * missing or empty `slot_id`, or any `Throwable` during parsing or construction all return null.
 */
package com.opera.android.ads.pool.creator;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import unnamed.AdPoolSource;
import unnamed.AutoFetchSourcePool;
import unnamed.DrarinoAdLoader;
import unnamed.PoolCreator;
import unnamed.PoolFactory;

public class BxbPoolCreator implements PoolCreator {

    /**
     * Adds the `slot_id` key on top of the fetch settings inherited from `FetchConfig`;
     * `hasSlotId` treats null and empty alike.
     */
    static class BxbCfg extends AutoFetchSourcePool.FetchConfig {
        @Expose
        @SerializedName("slot_id")
        String slotId;

        public boolean hasSlotId() {
            return !TextUtils.isEmpty(slotId);
        }
    }

    @Override
    public Object createPool(Gson gson, String id, JsonObject rawConf, PoolFactory factory) {
        return buildPool(gson, id, rawConf, factory);
    }

    public AdPoolSource buildPool(Gson gson, String id, JsonObject rawConf, PoolFactory factory) {
        try {
            BxbCfg cfg = gson.fromJson(rawConf, BxbCfg.class);
            if (cfg == null) {
                return null;
            }
            if (!cfg.hasSlotId()) {
                return null;
            }
            return new AutoFetchSourcePool(new DrarinoAdLoader(cfg.slotId), id, cfg);
        } catch (Throwable t) {
        }

        return null;
    }
}
