/*
 * Creator for "source" entries. It reads the provider field from the entry's content and passes
 * that same content to the creator registered for the provider: BXB_SPLASH, GDT_SPLASH or
 * TOUTIAO_SPLASH. An empty or unknown provider, or any exception, gives null.
 */
package unnamed;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.opera.android.ads.synpool.creator.SynGdtPoolCreator;
import com.opera.android.ads.synpool.creator.SynToutiaoSplashPoolCreator;
import com.opera.android.ads.synpool.creator.SyncBxbPoolCreator;

public class ProviderPoolCreator extends AdCache implements PoolCreator {

    @Override
    public Object createPool(Gson gson, String name, JsonObject jsonObject, PoolFactory factory) {
        return parseProvider(gson, name, jsonObject, factory);
    }

    public ProviderPoolCreator() {
        cache.put("BXB_SPLASH", new SyncBxbPoolCreator());
        cache.put("GDT_SPLASH", new SynGdtPoolCreator());
        cache.put("TOUTIAO_SPLASH", new SynToutiaoSplashPoolCreator());
    }

    public AdPoolSource2 parseProvider(Gson gson, String name, JsonObject jsonObject, PoolFactory factory) {
        try {
            String provider = jsonObject.has("provider") ? jsonObject.getAsJsonPrimitive("provider").getAsString() : null;
            if (TextUtils.isEmpty(provider)) {
                return null;
            }
            PoolCreator creator = getCached(provider);
            if (creator == null) {
                return null;
            }
            // The provider creator receives the whole content object, so provider-specific fields
            // sit next to provider.
            AdPoolSource2 pool = (AdPoolSource2) creator.create(gson, name, jsonObject, factory);
            return pool;
        } catch (Throwable e) {
            return null;
        }
    }
}
