package com.opera.android.brightness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.custom_views.ToggleSwitch;
import com.opera.android.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrightnessDialogTest {
    @Test
    public void functionMenuBrightnessButtonSetsAndStoresTheLevel() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        AppStart.openMenu(main);
        main.findViewById(R.id.function_menu_brightness_button).performClick();
        AppStart.idle();
        BrightnessDialog dialog = (BrightnessDialog) main.getSupportFragmentManager()
                .findFragmentByTag("brightness_dialog");
        assertTrue(dialog.getDialog().isShowing());

        ToggleSwitch toggle = (ToggleSwitch) dialog.getDialog().findViewById(R.id.toggle_switch);
        toggle.setOn(true);
        ((SeekBar) dialog.getDialog().findViewById(R.id.slider_progress)).setProgress(255);
        AppStart.idle();
        assertEquals(1f, main.getWindow().getAttributes().screenBrightness, 0.001f);
        // 200 lies above the 153 threshold: (200 - 153) * 2.5 = 117, shown as 117 * 250 / 255 + 5.
        dialog.slider.setProgress(200);
        AppStart.idle();
        assertEquals((117 * 250 / 255 + 5) / 255f, main.getWindow().getAttributes().screenBrightness, 0.001f);

        dialog.dismiss();
        AppStart.idle();
        assertEquals(200, SettingsManager.getInstance().getInt("BrightnessValue"));

        // Off follows the system; the level is kept with a negative sign, and night keeps its own.
        dialog = new BrightnessDialog();
        dialog.show(main.getSupportFragmentManager(), "brightness_dialog");
        AppStart.idle();
        assertEquals(200, dialog.slider.getProgress());
        dialog.setAutoBrightnessEnabled(false);
        AppStart.idle();
        assertEquals(-1f, main.getWindow().getAttributes().screenBrightness, 0.001f);
        dialog.dismiss();
        AppStart.idle();
        assertEquals(-200, SettingsManager.getInstance().getInt("BrightnessValue"));
        SettingsManager.getInstance().setNightMode(true);
        assertEquals(false, unnamed.BrightnessController.isCustomBrightnessEnabled());
    }
}
