package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;
import com.opera.android.browser.Browser;
import com.opera.android.browser.BrowserGotoOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PageLoadTest {
    /** Opens url as the omnibox, bookmarks and intents do; the WebView stand-in then reports the page loaded. */
    public static WebView open(OperaMainActivity main, String url) {
        EventDispatcher.post(new BrowserGotoOperation(url, Browser.UrlOrigin.Typed));
        AppStart.idle();
        WebView view = ((WebviewBrowserView) main.getTabManager().getCurrentTab().getTabController()
                .loadingPart.browser).getWebView2();
        ShadowWebView page = shadowOf(view);
        // The vendor's hosts are asked for with the client's parameters after the URL.
        assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().startsWith(url));
        page.getWebViewClient().onPageStarted(view, url, null);
        page.getWebViewClient().onPageFinished(view, url);
        AppStart.idle();
        return view;
    }

    @Test
    public void aPageLoadsAndTheBarsGoBackForwardReloadAndStop() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        Tab tab = main.getTabManager().getCurrentTab();
        WebView view = open(main, "http://localhost/a.html");
        assertEquals("http://localhost/a.html", tab.getUrl());
        assertTrue(view.isAttachedToWindow());
        // The user agent names the app by its manifest's version.
        assertTrue(view.getSettings().getUserAgentString(), view.getSettings().getUserAgentString().contains(" OPR/1.0"));

        main.findViewById(R.id.bottom_navigation_bar_back_button).performClick();
        AppStart.idle();
        assertTrue(tab.getUrl().startsWith("operaui://startpage"));
        assertTrue(tab.canGoForward());
        main.findViewById(R.id.bottom_navigation_bar_forward_button).performClick();
        AppStart.idle();
        assertEquals("http://localhost/a.html", tab.getUrl());

        main.findViewById(R.id.bottom_navigation_bar_reload_button).performClick();
        AppStart.idle();
        assertEquals(1, shadowOf(view).getReloadInvocations());
        WebviewBrowserView page = (WebviewBrowserView) tab.getTabController().getCurrentView();
        shadowOf(view).getWebViewClient().onPageStarted(view, "http://localhost/a.html", null);
        assertTrue(page.isLoading());
        main.findViewById(R.id.bottom_navigation_bar_stop_button).performClick();
        AppStart.idle();
        assertFalse(page.isLoading());
    }

    @Test
    public void onlyVendorPagesGetTheDeviceDetailsOverTheBridge() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        WebView view = open(main, "http://localhost/part1.html");
        TabSession.TabJsInterface page = (TabSession.TabJsInterface) shadowOf(view).getJavascriptInterface("OperaCallback");
        assertEquals("", page.magicGdi());

        view = open(main, "http://www.vendor.example/");
        page = (TabSession.TabJsInterface) shadowOf(view).getJavascriptInterface("OperaCallback");
        assertNotEquals("", page.magicGdi());
    }
}
