package com.opera.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.opera.android.EventDispatcher;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

    public static class Changes {
        final List<String> keys = new ArrayList<String>();

        public void onSettingChanged(SettingChangedEvent event) {
            keys.add(event.key);
        }
    }

    private final Changes changes = new Changes();

    @Before
    public void setUp() {
        SettingsManager.getInstance().init(RuntimeEnvironment.getApplication());
        EventDispatcher.register(changes);
    }

    @After
    public void tearDown() {
        EventDispatcher.unregister(changes);
    }

    @Test
    public void writtenSettingIsReadBackAndItsChangePostedOnce() {
        SettingsManager settings = SettingsManager.getInstance();
        assertFalse(settings.isNightMode());
        settings.setBoolean("night_mode", true);
        settings.setBoolean("night_mode", true);
        assertTrue(settings.isNightMode());
        settings.setString("downloads_location", "/sdcard/Download");
        assertEquals("/sdcard/Download", settings.getDownloadPath());
        assertEquals(2, changes.keys.size());
        assertEquals("night_mode", changes.keys.get(0));
        assertEquals("downloads_location", changes.keys.get(1));
    }

    @Test
    public void unwrittenSettingsReadTheirDefaults() {
        SettingsManager settings = SettingsManager.getInstance();
        assertTrue(settings.isLoadImagesOn());
        assertEquals(SettingsManager.StartMode.NORMAL, settings.getStartMode());
        settings.setStartMode(SettingsManager.StartMode.SILENTLY);
        assertEquals(SettingsManager.StartMode.SILENTLY, settings.getStartMode());
        assertEquals(0, settings.getInt("tab_manager_most_tab_count"));
    }
}
