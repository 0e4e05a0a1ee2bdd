package com.opera.android.custom_views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.opera.android.settings.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RoundedToggleSwitchTest {

    private RoundedToggleSwitch toggle;
    private final List<Boolean> changes = new ArrayList<Boolean>();

    @Before
    public void setUp() {
        SettingsManager.getInstance().init(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        toggle = new RoundedToggleSwitch(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(toggle);
        toggle.setOnCheckedListener(new RoundedToggleSwitch.OnCheckedListener() {
            @Override
            public void onCheckedChanged(boolean checked) {
                changes.add(checked);
            }
        });
    }

    @Test
    public void tapSlidesTheSwitchAndReportsTheNewState() {
        boolean before = toggle.isChecked();
        toggle.performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(!before, toggle.isChecked());
        assertEquals(1, changes.size());
        assertEquals(!before, changes.get(0));
    }

    @Test
    public void settingTheSameStateReportsNothing() {
        toggle.setChecked(true, false);
        changes.clear();
        toggle.setChecked(true, false);
        assertTrue(changes.isEmpty());
        toggle.setChecked(false, false);
        assertFalse(toggle.isChecked());
        assertEquals(1, changes.size());
    }
}
