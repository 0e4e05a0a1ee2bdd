package com.opera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.opera.android.settings.SettingsManager;

import unnamed.PageLoadTest;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

// The settings test first: an earlier activity's subscribers would take its paging intro.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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

    @Test
    public void theVideoOfAPageShowsFullscreenAndBackEndsIt() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        WebView page = PageLoadTest.open(main, "http://localhost/video.html");
        // The engine hands the page's chrome client the video's view when the page asks for fullscreen.
        View video = new View(main);
        final boolean[] ended = {false};
        shadowOf(page).getWebChromeClient().onShowCustomView(video, () -> ended[0] = true);
        AppStart.idle();
        assertTrue(video.isShown());
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        BackExitTest.back(main);
        assertFalse(video.isShown());
        assertTrue(ended[0]);
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals("http://localhost/video.html", main.getTabManager().getCurrentTab().getUrl());
    }
}
