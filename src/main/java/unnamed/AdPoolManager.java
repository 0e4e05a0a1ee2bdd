/*
 * Builds the ad pools once from a JSON array and serves them by key through static calls on a
 * lazily created singleton. init parses the array into a key-to-pool map, get looks up a pool and
 * starts its load, and release calls show on every pool before emptying the map.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 广告池管理器
 */
public class AdPoolManager {
    private static volatile AdPoolManager instance;
    private Map<String, AdPool> pools = new HashMap<>();
    private boolean initialized = false;

    protected static AdPoolManager getInstance() {
        if (instance == null) {
            synchronized (AdPoolManager.class){
                if (instance == null) {
                    instance = new AdPoolManager();
                }
            }
        }
        return instance;
    }

    public static void init(Gson gson, JsonArray jsonPools) {
        getInstance().initPools(gson, jsonPools);
    }

    public static AdPool get(String key) {
        return getInstance().findPool(key);
    }

    public static void release() {
        getInstance().clearPools();
    }

    private void initPools(Gson gson, JsonArray jsonPools) {
        // The flag is set before parsing, so any later init is ignored, even when the first parse
        // produced no pools or release has since emptied the map.
        if (initialized) return;
        initialized = true;
        pools = parsePools(gson, jsonPools);
    }

    private void clearPools() {
        for (AdPool pool : pools.values()) {
            pool.show();
        }
        pools.clear();
    }

    /**
     * Each element must be a JSON object; a non-object element or any other throwable discards
     * every pool parsed so far and yields an empty map. The lookup handed to the factory sees only
     * pools already added, so a pool can reference keys from earlier entries; a repeated key
     * replaces the earlier pool.
     */
    private static Map<String, AdPool> parsePools(Gson gson, JsonArray poolsArray) {
        try {
            final Map<String, AdPool> parsed = new HashMap<>();
            if (poolsArray != null) {
                for (int i = 0; i < poolsArray.size(); i++) {
                    AdPoolFactory factory = new AdPoolFactory();
                    AdPool pool = factory.create(gson, (JsonObject)poolsArray.get(i), new PoolFactory() {
                        @Override
                        public AdPool findPool(String key) {
                            return parsed.get(key);
                        }
                    });
                    if (pool != null) {
                        parsed.put(pool.getKey(), pool);
                    } else {
                        AdLog.log("AdPools", "parse ad pool failed, index: " + i + " content " + poolsArray.get(i));
                    }
                }
            }
            return parsed;
        } catch (Throwable ignored) {
            return new HashMap<>();
        }
    }

    /**
     * Every successful lookup calls load on the pool before returning it.
     */
    private AdPool findPool(String key) {
        if (pools.containsKey(key)) {
            AdPool pool = pools.get(key);
            pool.load();
            return pool;
        }
        return null;
    }
}
