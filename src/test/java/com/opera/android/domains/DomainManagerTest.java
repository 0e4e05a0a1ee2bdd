package com.opera.android.domains;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DomainManagerTest {

    @Test
    public void typedPrefixFindsTheBundledDomainsInKeyOrder() {
        DomainManager.getInstance().attach(Robolectric.buildActivity(Activity.class).get());
        List<DomainItem> found = DomainManager.getInstance().findByPrefix("s");
        assertEquals(2, found.size());
        assertEquals("sina.com.cn", found.get(0).getText());
        assertEquals("sohu.com", found.get(1).getText());
        assertTrue(found.get(0).getWeight() > found.get(1).getWeight());
        assertTrue(DomainManager.getInstance().findByPrefix("zz").isEmpty());
    }
}
