package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.opera.android.ads.pool.creator.WeightPoolCreator;
import com.opera.android.settings.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * A "weight" pool from the ad configuration: while some member with ads is under its daily
 * exposure limit, only such members serve; members with weight 0 are left out.
 */
@RunWith(RobolectricTestRunner.class)
public class WeightPoolTest {
    private final Map<String, AdPoolSource> pools = new HashMap<>();

    @Before
    public void setUp() {
        // The daily exposure counts live in the settings store.
        SettingsManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    private AdPoolSource create(String json) {
        return PriorityPoolTest.create(new WeightPoolCreator(), pools, json);
    }

    @Test
    public void membersOverTheirDailyLimitYieldToOthers() {
        PriorityPoolTest.Member gdt = new PriorityPoolTest.Member("weight_gdt");
        PriorityPoolTest.Member toutiao = new PriorityPoolTest.Member("weight_toutiao");
        pools.put("gdt", gdt);
        pools.put("toutiao", toutiao);
        for (int i = 0; i < 10; i++) {
            gdt.ads.add(PriorityPoolTest.ad());
            toutiao.ads.add(PriorityPoolTest.ad());
        }
        AdPoolSource pool = create("{\"weights\": [{\"name\": \"gdt\", \"ratio\": 100, \"expose_limit\": 1},"
                + " {\"name\": \"toutiao\", \"ratio\": 1, \"expose_limit\": 5}]}");
        WeightPool.resetLimit("weight_gdt");

        for (int i = 0; i < 5; i++) {
            pool.getAdCache();
        }
        assertEquals(10, gdt.ads.size());
        assertEquals(5, toutiao.ads.size());
    }

    @Test
    public void zeroWeightMembersAreLeftOut() {
        PriorityPoolTest.Member gdt = new PriorityPoolTest.Member("weight_zero");
        pools.put("gdt", gdt);
        gdt.ads.add(PriorityPoolTest.ad());
        AdPoolSource pool = create("{\"weights\": [{\"name\": \"gdt\", \"ratio\": 0, \"expose_limit\": 3}]}");

        assertNull(pool.getAdCache());
        assertEquals(0, pool.getCount());
    }

    @Test
    public void withEveryMemberOverItsLimitTheyStillServe() {
        PriorityPoolTest.Member gdt = new PriorityPoolTest.Member("weight_spent");
        pools.put("gdt", gdt);
        AdObject only = PriorityPoolTest.ad();
        gdt.ads.add(only);
        AdPoolSource pool = create("{\"weights\": [{\"name\": \"gdt\", \"ratio\": 1, \"expose_limit\": 1}]}");
        WeightPool.resetLimit("weight_spent");

        assertSame(only, pool.getAdCache());
    }
}
