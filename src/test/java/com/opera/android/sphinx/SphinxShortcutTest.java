package com.opera.android.sphinx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.opera.android.AppStart;
import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;
import com.opera.android.browser.Browser;
import com.opera.android.browser.BrowserGotoOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import unnamed.FavoriteManager;

@RunWith(RobolectricTestRunner.class)
public class SphinxShortcutTest {
    /** Opens pageUrl in the tab, then taps a link to link on it; the WebView stand-in reports both. */
    private static void tap(OperaMainActivity main, String pageUrl, String link) {
        EventDispatcher.post(new BrowserGotoOperation(pageUrl, Browser.UrlOrigin.Typed));
        AppStart.idle();
        WebView view = webView(main.getWindow().getDecorView());
        ShadowWebView page = shadowOf(view);
        page.getWebViewClient().onPageStarted(view, pageUrl, null);
        page.getWebViewClient().onPageFinished(view, pageUrl);
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(view, link));
        AppStart.idle();
    }

    private static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aShortcutLinkOnTheGamePortalAddsASpeedDialAndElsewhereIsIgnored() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        String link = "drarino://shortcut?target=spdl&url=http%3A%2F%2Flocalhost%2Fgame.html&title=Game";
        tap(main, "http://localhost/portal.html", link);
        assertNull(FavoriteManager.getInstance().findByUrl("http://localhost/game.html"));

        tap(main, "http://h5.browser.example/portal.html", link);
        assertEquals("Game", FavoriteManager.getInstance().findByUrl("http://localhost/game.html").getTitle());
        // A link without its title adds nothing.
        tap(main, "http://h5.browser.example/portal.html", "drarino://shortcut?target=spdl&url=http%3A%2F%2Flocalhost%2Fb.html");
        assertNull(FavoriteManager.getInstance().findByUrl("http://localhost/b.html"));
    }
}
