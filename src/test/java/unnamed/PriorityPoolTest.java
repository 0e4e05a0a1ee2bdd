package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.opera.android.ads.pool.creator.PriorityPoolCreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * A "priority" pool from the ad configuration serves from the first of its listed pools that has
 * an ad, skips names it cannot resolve, and starts and stops its members once.
 */
@RunWith(RobolectricTestRunner.class)
public class PriorityPoolTest {

    /** A member pool holding the ads it is given, counting its loads and stops. */
    static class Member implements AdPoolSource {
        final String key;
        final LinkedList<AdObject> ads = new LinkedList<>();
        int loads;
        int stops;

        Member(String key) {
            this.key = key;
        }

        @Override public void setCallback(AdListener cb) { }
        @Override public void load() { loads++; }
        @Override public void show() { stops++; }
        @Override public AdObject getAdCache() { return ads.poll(); }
        @Override public int getCount() { return ads.size(); }
        @Override public String getKey() { return key; }
        @Override public void release() { }
    }

    static AdObject ad() {
        return (AdObject) Proxy.newProxyInstance(AdObject.class.getClassLoader(), new Class<?>[] {AdObject.class},
                (proxy, method, args) -> method.getName().equals("equals") ? proxy == args[0] : null);
    }

    private final Map<String, AdPoolSource> pools = new HashMap<>();

    /** The pool the creator makes of the configuration, its members looked up in pools. */
    static AdPoolSource create(PoolCreator creator, Map<String, AdPoolSource> pools, String json) {
        JsonObject content = (JsonObject) new JsonParser().parse(json);
        return (AdPoolSource) creator.createPool(new Gson(), "feed", content, pools::get);
    }

    private AdPoolSource create(String json) {
        return create(new PriorityPoolCreator(), pools, json);
    }

    @Test
    public void servesFromTheFirstListedPoolWithAnAd() {
        Member gdt = new Member("gdt");
        Member toutiao = new Member("toutiao");
        pools.put("gdt", gdt);
        pools.put("toutiao", toutiao);
        AdObject first = ad();
        AdObject second = ad();
        toutiao.ads.add(first);
        toutiao.ads.add(second);

        AdPoolSource pool = create("{\"order\": [\"gdt\", \"unknown\", \"toutiao\"]}");

        assertEquals("feed", pool.getKey());
        assertEquals(2, pool.getCount());
        assertSame(first, pool.getAdCache());
        AdObject gdtAd = ad();
        gdt.ads.add(gdtAd);
        assertSame(gdtAd, pool.getAdCache());
        assertSame(second, pool.getAdCache());
        assertNull(pool.getAdCache());
    }

    @Test
    public void membersAreStartedAndStoppedOnce() {
        Member gdt = new Member("gdt");
        pools.put("gdt", gdt);
        AdPoolSource pool = create("{\"order\": [\"gdt\"]}");

        pool.load();
        pool.load();
        assertEquals(1, gdt.loads);
        pool.show();
        pool.show();
        assertEquals(1, gdt.stops);
    }

    @Test
    public void configWithoutOrderMakesNoPool() {
        assertNull(create("{\"weights\": []}"));
    }
}
