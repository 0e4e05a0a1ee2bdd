package com.opera.android.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.opera.android.EventDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.FavoriteShareEvent;

@RunWith(RobolectricTestRunner.class)
public class ShareInPageTest {

    public static class ShareListener {
        final List<FavoriteShareEvent> got = new ArrayList<FavoriteShareEvent>();

        public void onShare(FavoriteShareEvent event) {
            got.add(event);
        }
    }

    private final ShareListener listener = new ShareListener();

    @After
    public void tearDown() {
        EventDispatcher.unregister(listener);
    }

    private ShareListener shareFrom(String pageUrl) {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        new ShareInPage().customize(webView);
        webView.loadUrl(pageUrl);
        EventDispatcher.register(listener);
        ShareInPage.ShareInPageJsInterface bridge =
                (ShareInPage.ShareInPageJsInterface) shadowOf(webView).getJavascriptInterface("ShareInPage");
        bridge.nativeShare("A title", "Some text", "https://news.portal.example/a", "https://img.example/a.png");
        shadowOf(Looper.getMainLooper()).idle();
        return listener;
    }

    @Test
    public void pageOfTheTrustedSiteOpensTheSharePanel() {
        List<FavoriteShareEvent> got = shareFrom("https://m.portal.example/page").got;
        assertEquals(1, got.size());
        assertEquals("A title", got.get(0).getTitle());
        assertEquals("https://news.portal.example/a", got.get(0).getUrl());
        assertEquals("Some text", got.get(0).getSummary());
    }

    @Test
    public void otherSitesCannotShare() {
        assertTrue(shareFrom("https://evil.example/portal.example").got.isEmpty());
    }
}
