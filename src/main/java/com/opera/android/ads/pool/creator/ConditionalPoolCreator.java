/*
 * Turns a JSON list of condition and pool-name pairs into a `ConditionalPool`. Each pool name is
 * resolved through the `PoolFactory` and paired with its condition string in a `ConditionalEntry`.
 * An entry is kept only if it reports itself valid. A missing `conditions` array, no valid
 * entries, or any `Throwable` returns null rather than a pool.
 */
package com.opera.android.ads.pool.creator;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import unnamed.AdLog;
import unnamed.AdPoolSource;
import unnamed.ConditionalEntry;
import unnamed.ConditionalPool;
import unnamed.PoolCreator;
import unnamed.PoolFactory;

public class ConditionalPoolCreator implements PoolCreator {

    public static class ConditionContent {
        @Expose
        @SerializedName("condition")
        public String condition;

        @Expose
        @SerializedName("name")
        public String poolName;
    }

    /**
     * Maps the top-level `conditions` array; each element carries a condition string and the name
     * of another pool.
     */
    public static class ConditionsConfig {
        @Expose
        @SerializedName("conditions")
        public ConditionContent[] conditions;
    }

    @Override
    public Object createPool(Gson gson, String id, JsonObject rawConf, PoolFactory factory) {
        return buildPool(gson, id, rawConf, factory);
    }

    public AdPoolSource buildPool(Gson gson, String id, JsonObject rawConf, PoolFactory factory) {
        try {
            ConditionsConfig content = gson.fromJson(rawConf, ConditionsConfig.class);
            if (content == null || content.conditions == null) {
                return null;
            }
            List<ConditionalEntry> entries = new ArrayList<>(content.conditions.length);
            // A null array element throws `NullPointerException` on `item.condition`, and the
            // catch turns that into a null result for the whole pool.
            for (ConditionContent item : content.conditions) {
                AdLog.log("ConditionalPoolCreator", " try to parse condition: " + item.condition + " pool name: " + item.poolName);
                ConditionalEntry entry = new ConditionalEntry(item.condition, (AdPoolSource) factory.findPool(item.poolName));
                if (entry.isValid()) {
                    entries.add(entry);
                }
            }
            // Returns null rather than a pool with no entries.
            if (entries.isEmpty()) {
                AdLog.log("ConditionalPoolCreator", "no valid condition parsed");
                return null;
            }

            return new ConditionalPool(id, entries);
        } catch (Throwable t) {
        }

        return null;
    }

}
