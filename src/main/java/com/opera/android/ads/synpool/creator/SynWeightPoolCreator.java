/*
 * Builds a WeightedPool from a list of named sub-pools plus four numeric settings. Each "weights"
 * entry is resolved through PoolFactory.findPool and added with its ratio when found. The whole
 * parsed object, itself a ConfiguredPool.SourceConfig, is then passed to build as the pool's
 * config. A null parse, a missing list or any exception returns null.
 */
package com.opera.android.ads.synpool.creator;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import unnamed.AdPoolSource2;
import unnamed.ConfiguredPool;
import unnamed.PoolCreator;
import unnamed.PoolFactory;
import unnamed.WeightedPool;

public class SynWeightPoolCreator implements PoolCreator {
    @Override
    public Object create(Gson gson, String poolId, JsonObject json, PoolFactory factory) {
        return createPool(gson, poolId, json, factory);
    }

    public AdPoolSource2 createPool(Gson gson, String poolId, JsonObject json, PoolFactory factory) {
        try {
            SynWeightPoolContent cfg = gson.fromJson(json, SynWeightPoolContent.class);
            if (cfg == null || cfg.weights == null) {
                return null;
            }
            WeightedPool.WeightedBuilder builder = new WeightedPool.WeightedBuilder(poolId);
            for (SynWeightPoolContent.SubPoolItem item : cfg.weights) {
                // Unresolved names are dropped without error; a value of another type makes the
                // cast throw, and the catch returns null.
                AdPoolSource2 subPool = (AdPoolSource2) factory.findPool(item.name);
                if (subPool != null) {
                    builder.addItem(subPool, item.ratio);
                }
            }
            return builder.build(cfg);
        } catch (Throwable ignore) {
            return null;
        }
    }

    public static class SynWeightPoolContent extends ConfiguredPool.SourceConfig {
        @Expose
        @SerializedName("weights")
        public List<SubPoolItem> weights;
        @Expose
        @SerializedName("show_times_oneday")
        public int showTimesOneDay;

        @Expose
        @SerializedName("over_times_mils")
        public int overTimesMils;

        @Expose
        @SerializedName("display_interval_sec")
        public int displayIntervalSec;

        @Expose
        @SerializedName("pause_interval_sec")
        public int pauseIntervalSec;
        /**
         * The four getters pass the JSON values through one to one: show_times_oneday as
         * getRequestLimit, over_times_mils as getShowLimit, display_interval_sec as getRetryLimit
         * and pause_interval_sec as getFetchTimeout. Each is 0 when its key is absent.
         */
        @Override
        public int getRequestLimit() {
            return showTimesOneDay;
        }

        @Override
        public int getShowLimit() {
            return overTimesMils;
        }

        @Override
        public int getRetryLimit() {
            return displayIntervalSec;
        }

        @Override
        public int getFetchTimeout() {
            return pauseIntervalSec;
        }

        public static class SubPoolItem {
            @Expose
            @SerializedName("name")
            public String name;
            @Expose
            @SerializedName("ratio")
            public float ratio;
        }
    }
}
