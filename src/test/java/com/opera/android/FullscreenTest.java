package com.opera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;

import com.opera.android.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullscreenTest {
    private static View find(View view) {
        if (view instanceof ClickPagingIntroductionView) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theSettingsTakeTheWindowFullscreenLockPortraitAndIntroducePaging() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        SettingsManager settings = SettingsManager.getInstance();
        // Set as their rows in the settings set them (settings_full_screen_hide_status_bar,
        // settings_screen_rotation, the paging row); the main activity follows the setting.
        settings.setBoolean("fullscreen", true);
        AppStart.idle();
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        settings.setBoolean("fullscreen", false);
        AppStart.idle();
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        settings.setInt("screen_rotation", SettingsManager.ScreenRotation.SCREEN_ROTATION_FORCE_PORTRAIT.ordinal());
        AppStart.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());

        settings.setBoolean("click_paging_up_down", true);
        AppStart.idle();
        View intro = find(main.getWindow().getDecorView());
        assertTrue(intro.isShown());
        intro.performClick();
        assertFalse(intro.isShown());
        // Shown once only.
        settings.setBoolean("click_paging_up_down", false);
        settings.setBoolean("click_paging_up_down", true);
        AppStart.idle();
        assertFalse(intro.isShown());
    }
}
