package com.opera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.utilities.DeviceInfoUtils;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import unnamed.Tab;
import unnamed.TabManager;
import unnamed.WebviewBrowserView;

@RunWith(RobolectricTestRunner.class)
public class TabMenuTest {
    private OperaMainActivity main;

    /** The bottom bar's tab button (the page bar's; it toggles the tab menu). */
    private View openTabMenu() {
        main.findViewById(R.id.bottom_navigation_bar_tab_button).performClick();
        AppStart.idle();
        View menu = main.findViewById(R.id.tab_menu_main_layout);
        assertTrue(menu.isShown());
        return menu;
    }

    private View row(int position) {
        ListView list = (ListView) main.findViewById(R.id.tab_menu_list);
        list.layout(0, 0, 320, 2000);
        return list.getChildAt(position);
    }

    private String barTabCount() {
        return ((TextView) main.findViewById(R.id.bottom_navigation_bar_tab_count)).getText().toString();
    }

    @Test
    public void openSwitchCloseAndCloseAll() throws Exception {
        main = AppStart.launch().get();
        TabManager tabs = main.getTabManager();
        Tab first = tabs.getCurrentTab();

        openTabMenu().findViewById(R.id.tab_menu_toolbar_add).performClick();
        AppStart.idle();
        assertEquals(2, tabs.getTabCount());
        assertEquals("2", barTabCount());
        assertFalse(main.findViewById(R.id.tab_menu_main_layout).isShown());
        Tab second = tabs.getCurrentTab();
        assertTrue(second != first);

        openTabMenu();
        row(0).performClick();
        AppStart.idle();
        assertSame(first, tabs.getCurrentTab());

        openTabMenu();
        row(1).findViewById(R.id.tab_menu_item_close).performClick();
        AppStart.idle();
        assertEquals(1, tabs.getTabCount());
        assertEquals("1", barTabCount());
        assertSame(first, tabs.getCurrentTab());

        main.findViewById(R.id.tab_menu_toolbar_add).performClick();
        AppStart.idle();
        openTabMenu().findViewById(R.id.tab_menu_close_all).performClick();
        AppStart.idle();
        assertEquals(1, tabs.getTabCount());
        assertFalse(tabs.getTabs().contains(first));
    }

    @Test
    public void theNewTabButtonStopsAtTheTabLimit() throws Exception {
        main = AppStart.launch().get();
        TabManager tabs = main.getTabManager();
        View menu = openTabMenu();
        while (tabs.getTabCount() < DeviceInfoUtils.getMaxTabCount()) {
            menu.findViewById(R.id.tab_menu_toolbar_add).performClick();
            AppStart.idle();
            openTabMenu();
        }
        assertFalse(menu.findViewById(R.id.tab_menu_toolbar_add).isEnabled());
        assertEquals(null, tabs.openTab(null, true, "http://example.com/", null));
        assertEquals(DeviceInfoUtils.getMaxTabCount(), tabs.getTabCount());

        // Close all at the limit still leaves one fresh tab.
        menu.findViewById(R.id.tab_menu_close_all).performClick();
        AppStart.idle();
        assertEquals(1, tabs.getTabCount());
    }

    @Test
    public void aNewTabTakesTheNextTypedUrlAndALinkOpensInANewTab() throws Exception {
        main = AppStart.launch().get();
        TabManager tabs = main.getTabManager();
        Tab first = tabs.getCurrentTab();
        BottomNavigationBarTest.open(main, "http://localhost/a.html");
        openTabMenu().findViewById(R.id.tab_menu_toolbar_add).performClick();
        AppStart.idle();
        main.findViewById(R.id.start_page_url_layout).performClick();
        AppStart.idle();
        OmniboxTest.type(main.<EditText>findViewById(R.id.url_field), "http://localhost/b.html");
        BottomNavigationBarTest.load(main, "http://localhost/b.html");
        Tab second = tabs.getCurrentTab();
        assertTrue(second != first);
        assertEquals("http://localhost/b.html", second.getUrl());
        assertEquals("http://localhost/a.html", first.getUrl());

        WebView page = ((WebviewBrowserView) second.getTabController().getCurrentView()).getWebView2();
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(
                WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://localhost/next.html"));
        shadowOf(page).getOnLongClickListener().onLongClick(page);
        AppStart.idle();
        ArrayList<View> items = new ArrayList<View>();
        main.getWindow().getDecorView().findViewsWithText(items,
                main.getString(R.string.ctx_menu_open_in_new_tab), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(items.size() > 0 && items.get(0).isShown());
        items.get(0).performClick();
        AppStart.idle();
        BottomNavigationBarTest.load(main, "http://localhost/next.html");
        assertEquals("http://localhost/next.html", tabs.getCurrentTab().getUrl());
        openTabMenu();
        ListView list = (ListView) main.findViewById(R.id.tab_menu_list);
        list.layout(0, 0, 320, 2000);
        assertEquals(3, list.getChildCount());
    }

    @Test
    public void aSwipeDownOnTheTabListClosesTheTabMenu() throws Exception {
        main = AppStart.launch().get();
        View menu = openTabMenu();
        View row = ((ListView) main.findViewById(R.id.tab_menu_list)).getChildAt(0);
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        float x = at[0] + row.getWidth() / 2f;
        float y = at[1] + row.getHeight() / 2f;
        View window = main.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(0, i * 100, MotionEvent.ACTION_MOVE, x, y + i * 36, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_UP, x, y + 360, 0));
        AppStart.idle();
        assertFalse(menu.isShown());
    }
}
