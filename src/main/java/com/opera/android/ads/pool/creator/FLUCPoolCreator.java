/*
 * Builds a `FeedSourcePool` from the Gson-parsed JSON config, tagged with this creator's source
 * string; `createPool` just delegates. A null config or any `Throwable` returns null.
 */
package com.opera.android.ads.pool.creator;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import unnamed.AdEventBus;
import unnamed.AdPoolSource;
import unnamed.FeedSourcePool;
import unnamed.PoolCreator;
import unnamed.PoolFactory;

public class FLUCPoolCreator implements PoolCreator {

    /**
     * Empty subclass, so only `FeedSourcePoolConfig` fields are read from the JSON.
     */
    static class FLUcCfg extends FeedSourcePool.FeedSourcePoolConfig {
    }

    @Override
    public Object createPool(Gson gson, String id, JsonObject rawConf, PoolFactory factory) {
        return buildPool(gson, id, rawConf, factory);
    }

    public AdPoolSource buildPool(Gson gson, String id, JsonObject rawConf, PoolFactory factory) {
        try {
            FLUcCfg cfg = gson.fromJson(rawConf, FLUcCfg.class);
            if (cfg == null) {
                return null;
            }
            return new FeedSourcePool(AdEventBus.getInstance(), id, cfg, "FL_UC");
        } catch (Throwable t) {
        }

        return null;
    }

}
