/*
 * Builds a `PriorityPool` whose sources follow the JSON `order` list, with each name resolved
 * through the `PoolFactory`. Names the factory can't find are skipped, so the built pool may hold
 * fewer sources than listed, or none. A missing `order` list or any `Throwable` returns null.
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
import unnamed.PriorityPool;

public class PriorityPoolCreator implements PoolCreator {

    public static class PriorityPoolContent {
        @Expose
        @SerializedName("order")
        public List<String> order;
    }

    @Override
    public Object createPool(Gson gson, String id, JsonObject rawConf, PoolFactory factory) {
        return buildPool(gson, id, rawConf, factory);
    }

    public AdPoolSource buildPool(Gson gson, String id, JsonObject rawConf, PoolFactory factory) {
        try {
            PriorityPoolContent content = gson.fromJson(rawConf, PriorityPoolContent.class);
            if (content == null || content.order == null) {
                return null;
            }
            PriorityPool.PriorityPoolBuilder builder = new PriorityPool.PriorityPoolBuilder(id);
            // For example, order [a, missing, b] adds a and then b, keeping the listed order for
            // the names that resolve.
            for (String name : content.order) {
                AdPoolSource source = (AdPoolSource) factory.findPool(name);
                if (source != null) {
                    builder.addSource(source);
                }
            }
            return builder.build();
        } catch (Throwable t) {
        }

        return null;
    }

}
