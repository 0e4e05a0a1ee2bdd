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

public class SogouPoolCreator implements PoolCreator {

    /**
     * Empty subclass, so Gson reads only the `FeedSourcePoolConfig` fields.
     */
    static class SogouCfg extends FeedSourcePool.FeedSourcePoolConfig {
    }

    @Override
    public Object createPool(Gson gson, String id, JsonObject rawConf, PoolFactory factory) {
        return buildPool(gson, id, rawConf, factory);
    }

    public AdPoolSource buildPool(Gson gson, String id, JsonObject rawConf, PoolFactory factory) {
        try {
            SogouCfg cfg = gson.fromJson(rawConf, SogouCfg.class);
            if (cfg == null) {
                return null;
            }
            return new FeedSourcePool(AdEventBus.getInstance(), id, cfg, "SOGOU");
        } catch (Throwable t) {
        }

        return null;
    }

}
