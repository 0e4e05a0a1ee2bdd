package com.opera.android.custom_views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.drarino.browser.R;
import com.opera.android.settings.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToggleSwitchTest {

    private AnimatedToggleSwitch toggle;
    private final List<Boolean> toggled = new ArrayList<Boolean>();

    @Before
    public void setUp() {
        SettingsManager.getInstance().init(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = LayoutInflater.from(activity).inflate(R.layout.brightness_dialog, null);
        activity.setContentView(root);
        toggle = (AnimatedToggleSwitch) root.findViewById(R.id.toggle_switch);
        toggle.setListener(new ToggleSwitch.Listener() {
            @Override
            public void onToggled(ToggleSwitch ts) {
                toggled.add(ts.isOn());
            }
        });
    }

    @Test
    public void tapFlipsTheSwitchAndTellsTheListener() {
        assertTrue(toggle.isOn());
        toggle.performClick();
        assertFalse(toggle.isOn());
        toggle.performClick();
        assertTrue(toggle.isOn());
        assertEquals(2, toggled.size());
        assertFalse(toggled.get(0));
        assertTrue(toggled.get(1));
    }

    @Test
    public void settingTheStateInCodeDoesNotCallTheListener() {
        toggle.setOn(false);
        assertFalse(toggle.isOn());
        assertTrue(toggled.isEmpty());
    }
}
