package com.opera.android.control_center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.SeekBar;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.OperaStartActivityTest;
import com.opera.android.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.TextSizeTest;

@RunWith(RobolectricTestRunner.class)
public class ControlCenterDialogTest {
    @Test
    public void brightnessSwitchAndSliderSetTheWindowAndAreSavedOnClose() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        Dialog dialog = TextSizeTest.openControlCenter(main);
        SeekBar slider = (SeekBar) dialog.findViewById(R.id.slider_progress);
        assertFalse(slider.isEnabled());
        OperaStartActivityTest.assertShown(dialog.findViewById(R.id.toggle_switch));
        dialog.findViewById(R.id.toggle_switch).performClick();
        slider.setProgress(255);
        AppStart.idle();
        assertEquals(1f, main.getWindow().getAttributes().screenBrightness, 0.001f);
        dialog.cancel();
        AppStart.idle();
        assertEquals(255, SettingsManager.getInstance().getInt("BrightnessValue"));

        // Switched off: the window follows the system and the level is kept with a negative sign.
        dialog = TextSizeTest.openControlCenter(main);
        assertEquals(255, ((SeekBar) dialog.findViewById(R.id.slider_progress)).getProgress());
        dialog.findViewById(R.id.toggle_switch).performClick();
        dialog.cancel();
        AppStart.idle();
        assertEquals(-255, SettingsManager.getInstance().getInt("BrightnessValue"));
        assertEquals(-1f, main.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void switchingOffHandsTheWindowBackToTheSystemAtOnce() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        Dialog dialog = TextSizeTest.openControlCenter(main);
        dialog.findViewById(R.id.toggle_switch).performClick();
        ((SeekBar) dialog.findViewById(R.id.slider_progress)).setProgress(255);
        AppStart.idle();
        dialog.findViewById(R.id.toggle_switch).performClick();
        AppStart.idle();
        assertEquals(-1f, main.getWindow().getAttributes().screenBrightness, 0.001f);
    }
}
