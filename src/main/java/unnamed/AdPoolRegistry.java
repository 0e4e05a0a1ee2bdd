/*
 * Holds the process-wide table of ad pools keyed by id. The table is built once from a JSON array
 * and then read by name through getPool. load runs each array entry through a fresh PoolParser and
 * keeps every pool that parses. An entry may refer to a pool defined earlier in the same array,
 * because the lookup handed to the parser reads the table while it is being filled.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class AdPoolRegistry {
    private static AdPoolRegistry instance;
    private Map<String, AdPoolSource2> pools;
    /**
     * Set before parsing, so only the first load call has any effect, even when that call yields
     * no pools.
     */
    private boolean loaded = false;

    private AdPoolRegistry() {
        pools = new HashMap<>();
    }

    public static AdPoolSource2 getPool(String name) {
        return getInstance().findPool(name);
    }

    public static void load(Gson gson, JsonArray jsonArray) {
        getInstance().loadPools(gson, jsonArray);
    }

    protected static AdPoolRegistry getInstance() {
        if (instance == null) {
            synchronized (AdPoolRegistry.class) {
                if (instance == null) {
                    instance = new AdPoolRegistry();
                }
            }
        }
        return instance;
    }

    private void loadPools(Gson gson, JsonArray jsonArray) {
        if (loaded) {
            return;
        }
        loaded = true;
        this.pools = parsePools(gson, jsonArray);
    }

    private static Map<String, AdPoolSource2> parsePools(Gson gson, JsonArray sources) {
        if (sources == null) {
            return null;
        }
        try {
            Map<String, AdPoolSource2> pools = new HashMap<>();
            for (int i = 0; i < sources.size(); i++) {
                // The factory only sees entries already put, so an entry that names a pool defined
                // later in the array gets null for it.
                AdPoolSource2 pool = new PoolParser().parse(gson, (JsonObject) sources.get(i), new PoolFactory() {
                    @Override
                    public AdPoolSource2 findPool(String name) {
                        return pools.get(name);
                    }
                });
                if (pool != null) {
                    pools.put(pool.getId(), pool);
                }
            }
            return pools;
        } catch (Throwable e) {
            return null;
        }
    }

    private AdPoolSource2 findPool(String name) {
        if (pools != null && pools.containsKey(name)) {
            return pools.get(name);
        }
        return null;
    }
}
