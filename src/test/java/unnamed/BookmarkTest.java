package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;
import com.opera.android.OperaStartActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {
    @After
    public void tearDown() {
        // The end of the app's process: the main activity's subscribers leave the bus.
        EventDispatcher.clear(EventDispatcher.Group.Main);
    }

    /** Opens the bookmarks page of the bookmarks and history screen from the function menu. */
    static void bookmarks(OperaMainActivity main) {
        AppStart.openMenu(main);
        main.findViewById(R.id.function_menu_bookmark_button).performClick();
        AppStart.idle();
    }

    /** Taps a row of the bookmarks page's menu (the page's context menu button opens it). */
    static void menu(OperaMainActivity main, int item) {
        main.findViewById(R.id.context_menu_button).performClick();
        AppStart.idle();
        // The row shows on the menu's own background, below the title bar that holds Back.
        View row = main.findViewById(item);
        View bar = (View) main.findViewById(R.id.back).getParent();
        int[] rowAt = new int[2];
        int[] barAt = new int[2];
        row.getLocationInWindow(rowAt);
        bar.getLocationInWindow(barAt);
        OperaStartActivityTest.assertShown(row);
        assertNotNull(((View) row.getParent()).getBackground());
        assertTrue(rowAt[1] >= barAt[1] + bar.getHeight());
        row.performClick();
        AppStart.idle();
    }

    static View row(OperaMainActivity main, String title) {
        ViewGroup list = (ViewGroup) main.findViewById(R.id.bookmark_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.bookmark_title_text);
            if (text != null && title.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static BookmarkEntry entry(String title) {
        for (BookmarkEntry e : BookmarkManager2.getInstance().getRootFolder().getChildren()) {
            if (title.equals(e.getTitle())) {
                return e;
            }
        }
        return null;
    }

    static void answer(int button) {
        OperaStartActivityTest.assertShown(ShadowDialog.getLatestDialog().findViewById(button));
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        AppStart.idle();
    }

    @Test
    public void aFolderIsMadeAndAPickedBookmarkRemoved() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        // A bookmark as the page's "add to bookmarks" adds it.
        BookmarkManager2.getInstance().addBookmarkByTitle("Page A", "http://localhost/bm-a.html");
        AppStart.idle();
        bookmarks(main);
        assertNotNull(row(main, "Page A"));

        menu(main, R.id.bookmarks_new_folder_button);
        // The menu's rows read the words of strings.xml.
        assertEquals(main.getString(R.string.bookmarks_new_folder_button), ((TextView) main.findViewById(R.id.bookmarks_new_folder_button)).getText().toString());
        assertEquals(main.getString(R.string.bookmarks_migrate_menu_text), ((TextView) main.findViewById(R.id.bookmarks_import_button)).getText().toString());
        assertEquals(main.getString(R.string.bookmarks_edit_button), ((TextView) main.findViewById(R.id.bookmarks_edit_button)).getText().toString());
        Dialog ask = ShadowDialog.getLatestDialog();
        ((TextView) ask.findViewById(R.id.bookmarks_editor_title)).setText("Work");
        answer(R.id.opera_dialog_button_positive);
        assertTrue(entry("Work") instanceof BookmarkFolder);
        assertNotNull(row(main, "Work"));

        menu(main, R.id.bookmarks_edit_button);
        OperaStartActivityTest.assertShown(row(main, "Page A").findViewById(R.id.bookmark_item_check));
        row(main, "Page A").findViewById(R.id.bookmark_item_check).performClick();
        AppStart.idle();
        OperaStartActivityTest.assertShown(main.findViewById(R.id.bookmark_bottom_remove));
        main.findViewById(R.id.bookmark_bottom_remove).performClick();
        AppStart.idle();
        answer(R.id.opera_dialog_button_positive);
        assertNull(entry("Page A"));
        assertNull(row(main, "Page A"));
        assertNotNull(entry("Work"));
    }

    @Test
    public void aFolderNameInUseIsRefused() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        bookmarks(main);
        for (int i = 0; i < 2; i++) {
            menu(main, R.id.bookmarks_new_folder_button);
            ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.bookmarks_editor_title)).setText("Same");
            answer(R.id.opera_dialog_button_positive);
        }
        // The second dialog stays open for another name.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        int same = 0;
        for (BookmarkEntry e : BookmarkManager2.getInstance().getRootFolder().getChildren()) {
            same += "Same".equals(e.getTitle()) ? 1 : 0;
        }
        assertEquals(1, same);
    }

    @Test
    public void aBookmarkIsRenamedAndMovedIntoAFolder() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        BookmarkManager2 manager = BookmarkManager2.getInstance();
        manager.addBookmarkByTitle("Page A", "http://localhost/bm-a.html");
        AppStart.idle();
        BookmarkEntry page = entry("Page A");
        bookmarks(main);
        menu(main, R.id.bookmarks_new_folder_button);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.bookmarks_editor_title)).setText("Trips");
        answer(R.id.opera_dialog_button_positive);

        menu(main, R.id.bookmarks_edit_button);
        OperaStartActivityTest.assertShown(row(main, "Page A").findViewById(R.id.bookmark_edit_button));
        row(main, "Page A").findViewById(R.id.bookmark_edit_button).performClick();
        AppStart.idle();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.bookmarks_editor_title)).setText("Page B");
        answer(R.id.opera_dialog_button_positive);
        assertEquals("Page B", page.getTitle());

        row(main, "Page B").findViewById(R.id.bookmark_item_check).performClick();
        AppStart.idle();
        OperaStartActivityTest.assertShown(main.findViewById(R.id.bookmark_bottom_move));
        main.findViewById(R.id.bookmark_bottom_move).performClick();
        AppStart.idle();
        Dialog folders = ShadowDialog.getLatestDialog();
        android.widget.ListView list = (android.widget.ListView) folders.findViewById(R.id.folder_list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Trips".equals(((BookmarkEntry) list.getAdapter().getItem(i)).getTitle())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
            }
        }
        answer(R.id.folder_browser_select_folder);
        assertEquals("Trips", manager.getParent(page).getTitle());
        assertNull(row(main, "Page B"));
    }
}
