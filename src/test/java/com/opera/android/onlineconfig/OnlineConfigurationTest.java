package com.opera.android.onlineconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.opera.android.EventDispatcher;
import com.opera.android.utilities.PreferenceManager;

import unnamed.OnlineConfigChangedEvent;

@RunWith(RobolectricTestRunner.class)
public class OnlineConfigurationTest {

    public static class Changes {
        final List<Object> events = new ArrayList<Object>();

        public void onChanged(OnlineConfigChangedEvent e) {
            events.add(e);
        }
    }

    @Test
    public void pushedConfigurationReplacesDefaultsIsAnnouncedAndKept() {
        PreferenceManager.setDefaultContext(RuntimeEnvironment.getApplication());
        OnlineConfiguration config = OnlineConfiguration.getInstance();
        config.init();
        assertEquals(30, config.getConfig().alivePingInterval);
        Changes changes = new Changes();
        EventDispatcher.register(changes);
        try {
            assertFalse(config.onNewPushedContent("not json".getBytes(StandardCharsets.UTF_8)));
            String json = "{\"alivePingInterval\":15,\"homeNews\":{\"maxCount\":20},"
                    + "\"settings\":{\"urlBlockRuleInfoUrl\":\"http://rules.test/info\"}}";
            assertTrue(config.onNewPushedContent(json.getBytes(StandardCharsets.UTF_8)));
        } finally {
            EventDispatcher.unregister(changes);
        }
        assertEquals(1, changes.events.size());
        assertEquals(15, config.getConfig().alivePingInterval);
        assertEquals(20, config.getConfig().homeNews.maxCount);
        assertEquals(3600, config.getConfig().homeNews.redPackInterval);
        assertEquals("http://rules.test/info", config.getSettings().urlBlockRuleInfoUrl);
        config.onNewPushedContent("{}".getBytes(StandardCharsets.UTF_8));
        assertEquals(30, config.getConfig().alivePingInterval);
        new PreferenceManager("online_config").putString("config", "{\"pushChannel\":2}");
        config.init();
        assertEquals(2, config.getConfig().pushChannel);
    }
}
