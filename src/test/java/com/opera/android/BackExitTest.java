package com.opera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

import com.drarino.browser.R;
import com.opera.android.favorites.SpeedDialTest;
import com.opera.android.settings.SettingsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.Tab;

@RunWith(RobolectricTestRunner.class)
public class BackExitTest {
    @After
    public void tearDown() {
        // The end of the app's process: the main activity's subscribers leave the bus.
        EventDispatcher.clear(EventDispatcher.Group.Main);
    }

    /** The back key as the window hands it to the activity when no focused view takes it (touch mode). */
    static void back(OperaMainActivity main) {
        KeyEvent.DispatcherState state = new KeyEvent.DispatcherState();
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(main, state, main);
        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(main, state, main);
        AppStart.idle();
    }

    @Test
    public void backOnTheStartPageAsksToExitAndOkWithNeverAskExits() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        // Back on the speed dial's add page (in the top container) closes it, shade and all.
        Dialog before = ShadowDialog.getLatestDialog();
        View add = SpeedDialTest.tile(main, main.getString(R.string.favorite_plus_title));
        assertTrue(add.isShown());
        SpeedDialTest.tap(add);
        back(main);
        assertNull(main.findViewById(R.id.addByUrl));
        assertFalse(main.findViewById(R.id.main_frame_dimmer).isShown());
        assertEquals(before, ShadowDialog.getLatestDialog());
        back(main);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.exit_never_notify_button).performClick();
        dialog.findViewById(R.id.opera_dialog_button_positive).performClick();
        AppStart.idle();
        assertTrue(main.isFinishing());
        assertTrue(SettingsManager.getInstance().getBoolean("exit_notify_disabled"));
    }

    @Test
    public void backOnAWebPageGoesBackToTheStartPage() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        Tab tab = main.getTabManager().getCurrentTab();
        Dialog before = ShadowDialog.getLatestDialog();
        unnamed.PageLoadTest.open(main, "http://localhost/a.html");
        back(main);
        assertTrue(tab.getUrl().startsWith("operaui://startpage"));
        assertEquals(before, ShadowDialog.getLatestDialog());
    }
}
