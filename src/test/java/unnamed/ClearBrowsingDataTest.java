package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ClearBrowsingDataTest {
    public static class Heard {
        final List<Object> events = new ArrayList<Object>();

        @Subscribe
        public void onPasswords(ClearSavedPasswordsEvent event) {
            events.add(event);
        }

        @Subscribe
        public void onClosedTabs(ClearRecentlyClosedTabsEvent event) {
            events.add(event);
        }
    }

    @After
    public void tearDown() {
        // The end of the app's process: the main activity's subscribers leave the bus.
        EventDispatcher.clear(EventDispatcher.Group.Main);
    }

    /** Opens the settings from the function menu and taps the clear browsing data row. */
    static Dialog clearDialog(OperaMainActivity main) {
        AppStart.openSettings(main);
        main.findViewById(R.id.settings_clear_browsing_data).performClick();
        AppStart.idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theTickedKindsAreCleared() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        PageLoadTest.open(main, "http://localhost/clear.html");
        assertTrue(UrlHistory.getInstance().hasEntries());
        Heard heard = new Heard();
        EventDispatcher.register(heard);

        Dialog dialog = clearDialog(main);
        ((CheckBox) dialog.findViewById(R.id.clear_history_button)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.clear_saved_passwords_button)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.settings_clear_recently_closed_tab_history_button)).setChecked(true);
        dialog.findViewById(R.id.opera_dialog_button_positive).performClick();
        AppStart.idle();

        assertFalse(UrlHistory.getInstance().hasEntries());
        assertEquals(2, heard.events.size());
        EventDispatcher.unregister(heard);
    }

    @Test
    public void nothingTickedClearsNothing() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        PageLoadTest.open(main, "http://localhost/keep.html");
        Dialog dialog = clearDialog(main);
        for (int id : new int[] {R.id.clear_history_button, R.id.clear_cache_data_button,
                R.id.clear_saved_passwords_button, R.id.clear_cookies_and_data_button,
                R.id.clear_search_history_button, R.id.settings_clear_recently_closed_tab_history_button}) {
            ((CheckBox) dialog.findViewById(id)).setChecked(false);
        }
        dialog.findViewById(R.id.opera_dialog_button_positive).performClick();
        AppStart.idle();
        assertTrue(UrlHistory.getInstance().hasEntries());
        assertFalse(dialog.isShowing());
    }
}
