/*
 * Holds pool creators by string key; getCached returns null for a null or empty key or a missing
 * entry.
 */
package unnamed;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class AdCache {
    protected Map<String, PoolCreator> cache = new HashMap<>();

    protected AdCache() {
    }

    protected PoolCreator getCached(String key) {
        if (!TextUtils.isEmpty(key) && cache.containsKey(key)) {
            return cache.get(key);
        }
        return null;
    }
}
