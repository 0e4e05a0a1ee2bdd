/*
 * Turns one JSON pool entry into a pool. An entry needs a non-empty type, a non-empty name and an
 * object under content. The type "source" or "weight" selects the creator, which builds the pool
 * from the name and content. A missing field, an unknown type or any exception gives null, and the
 * registry skips that entry.
 */
package unnamed;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.opera.android.ads.synpool.creator.SynWeightPoolCreator;

public class PoolParser extends AdCache {

    public PoolParser() {
        cache.put("source", new ProviderPoolCreator());
        cache.put("weight", new SynWeightPoolCreator());
    }

    public AdPoolSource2 parse(Gson gson, JsonObject jsonObject, PoolFactory factory) {
        try {
            // A type or name that is not a JSON primitive makes getAsJsonPrimitive throw, and the
            // catch turns that into null.
            String type = jsonObject.has("type") ? jsonObject.getAsJsonPrimitive("type").getAsString() : null;
            String name = jsonObject.has("name") ? jsonObject.getAsJsonPrimitive("name").getAsString() : null;
            JsonObject content = jsonObject.has("content") ? jsonObject.getAsJsonObject("content") : null;
            if (TextUtils.isEmpty(type) || TextUtils.isEmpty(name) || content == null) {
                return null;
            }
            PoolCreator creator = getCached(type);
            if (creator == null) {
                return null;
            }
            AdPoolSource2 pool = (AdPoolSource2) creator.create(gson, name, content, factory);
            return pool;
        } catch (Throwable e) {
            return null;
        }
    }

}
