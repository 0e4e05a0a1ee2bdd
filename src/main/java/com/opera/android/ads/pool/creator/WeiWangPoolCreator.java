/*
 * Turns a JSON pool entry into a feed-source pool tagged "WEIWANG". Gson maps the object onto an
 * empty subclass of FeedSourcePool.FeedSourcePoolConfig, and a null parse or any thrown error
 * gives null instead of a pool. create only forwards to createPool, widening the return type to
 * Object for PoolCreator.
 */
package com.opera.android.ads.pool.creator;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import unnamed.AdEventBus;
import unnamed.AdPoolSource;
import unnamed.FeedSourcePool;
import unnamed.PoolCreator;
import unnamed.PoolFactory;

public class WeiWangPoolCreator implements PoolCreator {
    @Override
    public Object create(Gson gson, String poolId, JsonObject json, PoolFactory factory) {
        return createPool(gson, poolId, json, factory);
    }

    public AdPoolSource createPool(Gson gson, String poolId, JsonObject json, PoolFactory factory) {
        try {
            WwCfg cfg = gson.fromJson(json, WwCfg.class);
            if (cfg == null) {
                return null;
            }
            return new FeedSourcePool(AdEventBus.getInstance(), poolId, cfg, "WEIWANG");
        } catch (Throwable ignore) {
            return null;
        }
    }

    static class WwCfg extends FeedSourcePool.FeedSourcePoolConfig {
    }
}
