package unnamed;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Builds one pool from the "content" object of a configuration entry; null when the content does
 * not make a pool. Registered by name in AdPoolFactory, ProviderPoolFactory, PoolParser and
 * ProviderPoolCreator.
 */
public interface PoolCreator {
    Object createPool(Gson gson, String name, JsonObject content, PoolFactory factory);

    default Object create(Gson gson, String name, JsonObject content, PoolFactory factory) {
        return createPool(gson, name, content, factory);
    }
}
