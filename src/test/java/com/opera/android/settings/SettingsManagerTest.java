package com.opera.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.opera.android.EventDispatcher;
import com.opera.android.utilities.DeviceInfoUtils;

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

    @Test
    public void lastVersionCodeTellsFirstRunAndUpgrade() {
        Context context = RuntimeEnvironment.getApplication();
        SettingsManager settings = SettingsManager.getInstance();
        int current = DeviceInfoUtils.getAppVersionCode(context);
        context.getSharedPreferences(SettingsManager.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        settings.init(context);
        assertTrue(settings.isFirstRun());
        assertFalse(settings.isUpgradeLaunch(context));
        assertTrue(settings.needsContentRedeploy(context));

        settings.init(context);
        assertFalse(settings.isFirstRun());
        assertEquals(current, settings.getLastVersionCode());
        assertFalse(settings.needsContentRedeploy(context));

        context.getSharedPreferences(SettingsManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt("last_version_code", current - 1).commit();
        settings.init(context);
        assertTrue(settings.isUpgradeLaunch(context));
        assertEquals(current - 1, settings.getLastVersionCode());
        assertTrue(settings.needsContentRedeploy(context));
    }

    @Test
    public void resetSettingsRestoreTheDefaults() {
        SettingsManager settings = SettingsManager.getInstance();
        settings.setBoolean("accept_cookies", false);
        settings.putStringSet("geolocation_allow_list", Collections.singleton("http://a.test"));
        settings.putStringSet("quota_deny_list", Collections.singleton("http://b.test"));
        settings.resetCookieSettings();
        settings.resetPermissionSettings();
        settings.resetStorageSettings();
        assertTrue(settings.getAcceptCookies());
        assertTrue(settings.getStringSet("geolocation_allow_list").isEmpty());
        assertTrue(settings.getStringSet("quota_deny_list").isEmpty());
        assertTrue(changes.keys.contains("accept_cookies"));
    }

    @Test
    public void everySmartNoImageModeHasAChoice() {
        assertEquals(SettingsManager.SmartNoImageMode.values().length,
                SettingsManager.getInstance().getChoiceStringIds("smart_no_image").length);
    }
}
