/*
 * Builds one AdPoolSource from a JSON pool description by choosing a creator from its "type"
 * field: source, weight, priority or conditional. The description needs non-empty "type" and
 * "name" strings and a "content" object. If any of these is missing, if the type is unregistered,
 * or if anything throws, create returns null.
 */
package unnamed;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.opera.android.ads.pool.creator.ConditionalPoolCreator;
import com.opera.android.ads.pool.creator.PriorityPoolCreator;
import com.opera.android.ads.pool.creator.WeightPoolCreator;

public class AdPoolFactory extends AdCache {
    public AdPoolFactory() {
        cache.put("source", new ProviderPoolFactory());
        cache.put("weight", new WeightPoolCreator());
        cache.put("priority", new PriorityPoolCreator());
        cache.put("conditional", new ConditionalPoolCreator());
    }

    public AdPoolSource create(Gson gson, JsonObject config, PoolFactory resolver) {
        try {
            String type = null;
            if (config.has("type")) {
                type = config.getAsJsonPrimitive("type").getAsString();
            }
            String key = null;
            if (config.has("name")) {
                key = config.getAsJsonPrimitive("name").getAsString();
            }
            JsonObject content = null;
            if (config.has("content")) {
                content = config.getAsJsonObject("content");
            }
            if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(key) && content != null) {
                PoolCreator creator = getCached(type);
                if (creator != null) {
                    // The creator gets the name as the pool key and only the content object, and
                    // resolver is passed through unchanged. If the result is not an AdPoolSource,
                    // the cast throws and the catch below turns that into null.
                    return (AdPoolSource) creator.createPool(gson, key, content, resolver);
                }
            }
        } catch (Throwable throwable) {
        }
        return null;
    }
}
