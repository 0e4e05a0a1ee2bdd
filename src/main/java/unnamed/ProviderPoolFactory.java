/*
 * Creator registered under pool type "source". It reads the "provider" field of a pool's content
 * and hands the pool name and the whole content object, unchanged, to the creator registered for
 * that provider key. A missing or empty provider, an unregistered provider, or any thrown error
 * gives null.
 */
package unnamed;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.opera.android.ads.pool.creator.BaiduCPUPoolCreator;
import com.opera.android.ads.pool.creator.BxbPoolCreator;
import com.opera.android.ads.pool.creator.FLUCPoolCreator;
import com.opera.android.ads.pool.creator.GdtPoolCreator;
import com.opera.android.ads.pool.creator.KuaishouSdkPoolCreator;
import com.opera.android.ads.pool.creator.SogouPoolCreator;
import com.opera.android.ads.pool.creator.ToutiaoPoolCreator;
import com.opera.android.ads.pool.creator.ToutiaoSdkPoolCreator;
import com.opera.android.ads.pool.creator.UCPoolCreator;
import com.opera.android.ads.pool.creator.WeiWangPoolCreator;
import com.opera.android.ads.pool.creator.YouKuPoolCreator;

public class ProviderPoolFactory extends AdCache implements PoolCreator {
    @Override
    public Object createPool(Gson gson, String name, JsonObject json, PoolFactory resolver) {
        // PoolCreator entry point; AdPoolFactory calls it with the content object as json.
        return createFromProvider(gson, name, json, resolver);
    }

    public ProviderPoolFactory() {
        // Keys must match the "provider" strings exactly, including case.
        cache.put("GDT", new GdtPoolCreator());
        cache.put("BXB", new BxbPoolCreator());
        cache.put("BAIDU_CPU", new BaiduCPUPoolCreator());
        cache.put("TOUTIAO", new ToutiaoPoolCreator());
        cache.put("SOGOU", new SogouPoolCreator());
        cache.put("UC", new UCPoolCreator());
        cache.put("YOUKU", new YouKuPoolCreator());
        cache.put("TOUTIAO_SDK", new ToutiaoSdkPoolCreator());
        cache.put("WEIWANG", new WeiWangPoolCreator());
        cache.put("FL_UC", new FLUCPoolCreator());
        cache.put("KUAISHOU_SDK", new KuaishouSdkPoolCreator());
    }

    public AdPoolSource createFromProvider(Gson gson, String key, JsonObject json, PoolFactory resolver) {
        try {
            String provider = null;
            if (json.has("provider")) {
                // getAsJsonPrimitive throws if "provider" is not a primitive; the catch below
                // turns that into null.
                provider = json.getAsJsonPrimitive("provider").getAsString();
            }
            if (TextUtils.isEmpty(provider)) {
                return null;
            }
            PoolCreator creator = getCached(provider);
            if (creator == null) {
                return null;
            }
            // The result is cast, so a creator that returns something other than an AdPoolSource
            // also ends in null through the catch.
            return (AdPoolSource) creator.createPool(gson, key, json, resolver);
        } catch (Throwable throwable) {
            return null;
        }
    }
}
