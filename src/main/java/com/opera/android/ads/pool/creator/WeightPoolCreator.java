/*
 * Builds a weighted pool out of pools that already exist. The JSON's "weights" list names
 * sub-pools, each name is looked up through the PoolFactory, and each hit is added to a WeightPool
 * builder with its ratio and expose limit. Names the factory does not resolve are skipped; a
 * missing list, a null parse or any exception returns null.
 */
package com.opera.android.ads.pool.creator;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import unnamed.AdPoolSource;
import unnamed.PoolCreator;
import unnamed.PoolFactory;
import unnamed.WeightPool;

public class WeightPoolCreator implements PoolCreator {
    @Override
    public Object create(Gson gson, String poolId, JsonObject json, PoolFactory factory) {
        return createPool(gson, poolId, json, factory);
    }

    public AdPoolSource createPool(Gson gson, String poolId, JsonObject json, PoolFactory factory) {
        try {
            WeightPoolContent cfg = gson.fromJson(json, WeightPoolContent.class);
            if (cfg == null || cfg.weights == null) {
                return null;
            }
            WeightPool.WeightPoolBuilder builder = new WeightPool.WeightPoolBuilder(poolId);
            for (WeightPoolContent.SubPoolItem item : cfg.weights) {
                // The cast throws if findPool returns something that is not an AdPoolSource, and
                // the catch below turns that into a null pool.
                AdPoolSource subPool = (AdPoolSource) factory.findPool(item.name);
                if (subPool != null) {
                    builder.addSource(subPool, item.ratio, item.exposeLimit);
                }
            }
            return builder.build();
        } catch (Throwable ignore) {
            return null;
        }
    }

    public static class WeightPoolContent {
        @Expose
        @SerializedName("weights")
        public List<SubPoolItem> weights;

        public static class SubPoolItem {
            @Expose
            @SerializedName("name")
            public String name;
            /**
             * An absent "ratio" or "expose_limit" key leaves the field at Gson's primitive default
             * of 0.
             */
            @Expose
            @SerializedName("ratio")
            public float ratio;
            @Expose
            @SerializedName("expose_limit")
            public int exposeLimit;
        }
    }
}
