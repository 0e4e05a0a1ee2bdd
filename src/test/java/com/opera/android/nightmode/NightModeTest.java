package com.opera.android.nightmode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NightModeTest {
    private static boolean night(View view) {
        for (int state : view.getDrawableState()) {
            if (state == com.tencent.mtt.R.attr.night_mode) {
                return true;
            }
        }
        return false;
    }

    private static void clickInMenu(OperaMainActivity main, int id) {
        AppStart.openMenu(main);
        main.findViewById(id).performClick();
        AppStart.idle();
    }

    @Test
    public void functionMenuNightButtonTurnsNightModeOnAndOff() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        View bar = main.findViewById(R.id.action_bar);
        assertFalse(night(bar));

        clickInMenu(main, R.id.function_menu_night_button);
        assertTrue(SettingsManager.getInstance().isNightMode());
        assertTrue(night(bar));
        assertTrue(main.findViewById(R.id.function_menu_night_button).isSelected());

        clickInMenu(main, R.id.function_menu_night_button);
        assertFalse(SettingsManager.getInstance().isNightMode());
        assertFalse(night(bar));
    }
}
