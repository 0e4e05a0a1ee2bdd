package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;
import com.opera.android.history.HistoryResourceProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    @After
    public void tearDown() {
        // The end of the app's process: the main activity's subscribers leave the bus.
        EventDispatcher.clear(EventDispatcher.Group.Main);
    }

    /** Visits the pages, then opens the history page of the bookmarks and history screen. */
    static ViewGroup historyAfterVisiting(OperaMainActivity main, String... urls) {
        for (String url : urls) {
            PageLoadTest.open(main, url);
        }
        AppStart.openMenu(main);
        AppStart.idle();
        main.findViewById(R.id.function_menu_bookmark_button).performClick();
        AppStart.idle();
        ((ViewGroup) main.findViewById(R.id.indicator_icons)).getChildAt(1).performClick();
        AppStart.idle();
        return (ViewGroup) main.findViewById(R.id.history_items_today);
    }

    @Test
    public void aVisitedPageIsListedAndAPickedOneDeleted() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        int before = UrlHistory.getInstance().getUrlMap().size();
        ViewGroup today = historyAfterVisiting(main, "http://localhost/h1.html", "http://localhost/h2.html");
        assertEquals(before + 2, today.getChildCount());
        assertTrue(today.isShown() && today.getHeight() > 0);
        View kept = today.getChildAt(0);
        View picked = today.getChildAt(1);

        // A long press starts the edit mode with its row picked; a tap there unpicks it and a
        // tap on the other row picks that one.
        kept.performLongClick();
        AppStart.idle();
        TextView title = main.findViewById(R.id.title);
        assertEquals(main.getString(R.string.bookmarks_selected, 1), title.getText().toString());
        kept.performClick();
        picked.performClick();
        AppStart.idle();
        assertEquals(main.getString(R.string.bookmarks_selected, 1), title.getText().toString());
        View check = picked.findViewById(R.id.history_item_right_image);
        assertTrue(check.isShown() && check.getWidth() > 0 && check.isSelected());

        // In the edit mode the page's menu button deletes what is picked.
        View delete = main.findViewById(R.id.context_menu_button);
        assertTrue(delete.isShown() && delete.getWidth() > 0 && delete.isEnabled());
        delete.performClick();
        AppStart.idle();
        assertEquals(before + 1, today.getChildCount());
        assertEquals(before + 1, UrlHistory.getInstance().getUrlMap().size());
        assertTrue(today.getChildAt(0) == kept);
    }

    @Test
    public void aTypedPrefixWithItsSchemeFindsTheVisitedPage() throws Exception {
        AppStart.launch().get();
        UrlHistory.getInstance().syncToNative("Typed", "http://localhost/typed.html", null);
        AppStart.idle();
        assertEquals(1, UrlHistory.getInstance().findByPrefix("http://localhost/typ").size());
    }

    @Test
    public void clearingAllAsksFirst() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        historyAfterVisiting(main, "http://localhost/a.html");
        // The bottom button reads its words before any edit mode.
        TextView bottom = main.findViewById(R.id.history_bottom_button);
        assertTrue(bottom.isShown() && bottom.getWidth() > 0);
        assertEquals(main.getString(R.string.history_clear_text_bottom), bottom.getText().toString());

        main.findViewById(R.id.history_bottom_button).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.opera_dialog_button_negative).performClick();
        AppStart.idle();
        assertTrue(UrlHistory.getInstance().hasEntries());

        main.findViewById(R.id.history_bottom_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.opera_dialog_button_positive).performClick();
        AppStart.idle();
        assertFalse(UrlHistory.getInstance().hasEntries());
        assertEquals(View.VISIBLE, main.findViewById(R.id.history_empty_view).getVisibility());
    }

    @Test
    public void aSelectedPageStillShowsAClear() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        PageLoadTest.open(main, "http://localhost/s.html");
        HistoryResourceProvider page = new HistoryResourceProvider(main);
        page.onPageSelected();
        try {
            UrlHistory.getInstance().clear();
            AppStart.idle();
            assertEquals(View.VISIBLE, page.getContentView().findViewById(R.id.history_empty_view).getVisibility());
        } finally {
            page.onDestroy();
        }
    }
}
