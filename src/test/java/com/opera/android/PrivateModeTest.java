package com.opera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.drarino.browser.R;
import com.opera.android.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.TabManager;

@RunWith(RobolectricTestRunner.class)
public class PrivateModeTest {
    static void clickPrivate(OperaMainActivity main) {
        AppStart.openMenu(main);
        main.findViewById(R.id.function_menu_private_button).performClick();
        AppStart.idle();
    }

    private static String toastText() {
        return ((android.widget.TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.optoast_message)).getText().toString();
    }

    @Test
    public void privateTabsAndLeavingPrivateModeClosesThem() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        TabManager tabs = main.getTabManager();
        assertFalse(tabs.getCurrentTab().isPrivate());

        clickPrivate(main);
        assertTrue(tabs.isPrivateMode());
        assertFalse(SettingsManager.getInstance().isHistoryEnabled());
        assertEquals(main.getString(R.string.totast_private_mode_on), toastText());
        BottomNavigationBarTest.open(main, "http://localhost/p.html");
        assertTrue(tabs.getCurrentTab().isPrivate());

        // Leaving with a private page open asks first, and OK closes the private tabs.
        clickPrivate(main);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.opera_dialog_button_positive).performClick();
        AppStart.idle();
        assertFalse(tabs.isPrivateMode());
        assertEquals(1, tabs.getTabCount());
        assertFalse(tabs.getCurrentTab().isPrivate());
        assertEquals(main.getString(R.string.totast_private_mode_off), toastText());
    }
}
