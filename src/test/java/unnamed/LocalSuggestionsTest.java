package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.SearchHistoryDeleteView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class LocalSuggestionsTest {
    private String opened;

    @Subscribe
    public void onNavigation(NavigationRequest request) {
        opened = request.url;
    }
    static SpeedDialListAdapter list(OperaMainActivity main) throws Exception {
        Field field = OperaMainActivity.class.getDeclaredField("mSuggestionController");
        field.setAccessible(true);
        return (SpeedDialListAdapter) field.get(main);
    }

    /** Taps the start page's omnibox and types text; the list then holds what it suggests. */
    static SpeedDialListAdapter type(OperaMainActivity main, String text) throws Exception {
        main.findViewById(R.id.start_page_url_layout).performClick();
        AppStart.idle();
        EditText field = main.findViewById(R.id.url_field);
        org.robolectric.Shadows.shadowOf(main).setCurrentFocus(field);
        field.setText(text);
        AppStart.idle();
        return list(main);
    }

    static View row(OperaMainActivity main, int position) throws Exception {
        return list(main).getView(position, null, new FrameLayout(main));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The view's bounds in the row's coordinates once the row is laid out across the screen. */
    private static Rect bounds(ViewGroup row, int id) {
        View view = row.findViewById(id);
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        row.offsetDescendantRectToMyCoords(view, rect);
        return rect;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the row's texts have their real sizes
    public void typingShowsTheMatchingHistoryAndBookmarkRows() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        PageLoadTest.open(main, "http://localhost/tides.html");
        main.findViewById(R.id.bottom_navigation_bar_back_button).performClick();
        AppStart.idle();
        BookmarkManager2.getInstance().addBookmarkByTitle("Harbour tides", "http://harbour.example.com/");

        assertEquals(2, type(main, "localhost/tid").getCount());
        // Its URL and its title (the URL while the page has none) match.
        assertTrue(text(row(main, 0), R.id.drarino_suggestion_title).contains("localhost/tides.html"));

        assertEquals(1, type(main, "harbour").getCount());
        ViewGroup bookmark = (ViewGroup) row(main, 0);
        assertEquals("Harbour tides", text(bookmark, R.id.drarino_suggestion_title));
        // The title and the URL are both readable: laid out, neither covers the other.
        bookmark.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), 0);
        bookmark.layout(0, 0, 720, bookmark.getMeasuredHeight());
        assertFalse(Rect.intersects(bounds(bookmark, R.id.drarino_suggestion_title),
                bounds(bookmark, R.id.drarino_suggestion_string)));
        com.opera.android.EventDispatcher.register(this);
        row(main, 0).performClick();
        AppStart.idle();
        assertEquals("http://harbour.example.com/", opened);
    }

    @Test
    public void theEmptyOmniboxListsPastSearchesAndTheDeleteRowClearsThem() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        for (String query : new String[] {"tides", "ferry times"}) {
            type(main, query);
            EditText field = main.findViewById(R.id.url_field);
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            AppStart.idle();
        }
        // Typed text lists no past searches; the empty omnibox lists them newest first, then the delete row.
        assertEquals(0, type(main, "tid").getCount());
        SpeedDialListAdapter list = type(main, "");
        assertEquals(3, list.getCount());
        assertEquals("ferry times", text(row(main, 0), R.id.suggestion_string));
        assertEquals("tides", text(row(main, 1), R.id.suggestion_string));
        View delete = row(main, 2);
        assertTrue(delete instanceof SearchHistoryDeleteView);

        delete.performClick();
        AppStart.idle();
        assertTrue(list.isEmpty());
        assertTrue(RecentTitleList.getInstance().getNames().isEmpty());
        assertEquals(0, type(main, "").getCount());
    }
}
