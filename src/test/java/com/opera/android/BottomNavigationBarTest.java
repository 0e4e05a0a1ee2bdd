package com.opera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.drarino.browser.R;
import com.opera.android.browser.Browser;
import com.opera.android.browser.BrowserGotoOperation;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.UrlUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import unnamed.MenuPopup;
import unnamed.Tab;

@RunWith(RobolectricTestRunner.class)
public class BottomNavigationBarTest {
    /** Opens url as the omnibox does; the WebView stand-in then reports the page loaded. */
    static void open(OperaMainActivity main, String url) {
        EventDispatcher.post(new BrowserGotoOperation(url, Browser.UrlOrigin.Typed));
        AppStart.idle();
        load(main, url);
    }

    /** The WebView stand-in reports the page that a WebView on the screen was asked for loaded. */
    static void load(OperaMainActivity main, String url) {
        WebView view = find(main.getWindow().getDecorView(), url);
        assertTrue(url, view != null && view.isShown());
        ShadowWebView page = shadowOf(view);
        page.getWebViewClient().onPageStarted(view, url, null);
        page.getWebViewClient().onPageFinished(view, url);
        AppStart.idle();
    }

    static WebView find(android.view.View view, String url) {
        if (view instanceof WebView && url.equals(shadowOf((WebView) view).getLastLoadedUrl())) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((android.view.ViewGroup) view).getChildAt(i), url);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The history entries of the popup (separators between them carry no distance tag). */
    private static java.util.List<android.view.View> entries(LinearLayout items) {
        java.util.List<android.view.View> entries = new java.util.ArrayList<android.view.View>();
        for (int i = 0; i < items.getChildCount(); i++) {
            if (items.getChildAt(i).getTag() != null) {
                entries.add(items.getChildAt(i));
            }
        }
        return entries;
    }

    /** Each test's activity stays: its subscribers would also take the next test's events. */
    @After
    public void tearDown() {
        EventDispatcher.clear(EventDispatcher.Group.Main);
    }

    @Test
    public void aLongPressListsTheHistoryAndHomeShowsTheStartPage() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        Tab tab = main.getTabManager().getCurrentTab();
        open(main, "http://localhost/a.html");
        open(main, "http://localhost/b.html");

        main.findViewById(R.id.bottom_navigation_bar_back_button).performLongClick();
        AppStart.idle();
        LinearLayout items = ((MenuPopup) main.getPopup()).getItemContainer();
        assertEquals(2, entries(items).size());
        entries(items).get(1).performClick();
        AppStart.idle();
        assertTrue(tab.getUrl(), UrlUtils.isStartpageUrl(tab.getUrl()));

        main.findViewById(R.id.bottom_navigation_bar_forward_button).performLongClick();
        AppStart.idle();
        items = ((MenuPopup) main.getPopup()).getItemContainer();
        assertEquals(2, entries(items).size());
        entries(items).get(0).performClick();
        AppStart.idle();
        assertEquals("http://localhost/a.html", tab.getUrl());

        main.findViewById(R.id.bottom_navigation_bar_home_button).performClick();
        AppStart.idle();
        assertTrue(main.getTabManager().getCurrentTab().getUrl(),
                UrlUtils.isStartpageUrl(main.getTabManager().getCurrentTab().getUrl()));
    }

    @Test
    public void theBarComesBackWhenTheAddressBarLosesFocus() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        View menu = main.findViewById(R.id.bottom_navigation_bar_opera_menu_button_in_main_ui);
        assertTrue(menu.isShown());
        main.findViewById(R.id.start_page_url_layout).performClick();
        AppStart.idle();
        EditText field = (EditText) main.findViewById(R.id.url_field);
        assertTrue(field.isShown() && field.hasFocus());
        assertFalse(menu.isShown());

        field.setText("drarino");
        // Back while the keyboard is up reaches the field before the keyboard, as the window hands it on.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            main.getWindow().getDecorView().dispatchKeyEventPreIme(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        }
        AppStart.idle();
        assertFalse(field.hasFocus());
        assertTrue(menu.isShown());
    }

    @Test
    public void withTheToolbarAtTheTopTheMenuKeyOpensAndClosesTheMenu() throws Exception {
        SettingsManager.getInstance().setInt("navigation_bar_placement", 0);
        OperaMainActivity main = AppStart.launch().get();
        for (boolean shown : new boolean[] {true, false}) {
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
            AppStart.idle();
            assertEquals(shown, main.findViewById(R.id.menu_items).isShown());
        }
    }
}
