/*
 * Builds a `FeedSourcePool` from the Gson-parsed JSON config, tagged with this creator's source
 * string; `createPool` only delegates to `buildPool`. A null config, or any `Throwable` thrown
 * while parsing or constructing, yields null instead of a pool.
 */
package com.opera.android.ads.pool.creator;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import unnamed.AdEventBus;
import unnamed.AdPoolSource;
import unnamed.FeedSourcePool;
import unnamed.PoolCreator;
import unnamed.PoolFactory;

public class BaiduCPUPoolCreator implements PoolCreator {

    @Override
    public Object createPool(Gson gson, String id, JsonObject rawConf, PoolFactory factory) {
        return buildPool(gson, id, rawConf, factory);
    }

    public AdPoolSource buildPool(Gson gson, String id, JsonObject rawConf, PoolFactory factory) {
        try {
            BaiduCfg cfg = gson.fromJson(rawConf, BaiduCfg.class);
            if (cfg == null) {
                return null;
            }
            return new FeedSourcePool(AdEventBus.getInstance(), id, cfg, "BAIDU_CPU");
        } catch (Throwable t) {
        }

        return null;
    }

    /**
     * Adds no fields, so Gson reads only the `FeedSourcePoolConfig` fields.
     */
    static class BaiduCfg extends FeedSourcePool.FeedSourcePoolConfig {
    }

}
