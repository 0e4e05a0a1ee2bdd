package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.webkit.WebView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A page asks for the share panel: by a share link (another scheme's or the app's own) or by the page script's nativeShare. */
@RunWith(RobolectricTestRunner.class)
public class ShareRequestTest {
    @After
    public void tearDown() {
        EventDispatcher.clear(EventDispatcher.Group.Main);
    }

    @Test
    public void aShareLinkOpensTheSharePanelWithTheTextAndLink() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        WebView view = PageLoadTest.open(main, "http://localhost/share.html");
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                "examplebrowser://share?title=T&text=hi&page_url=http%3A%2F%2Fp.example%2Fa"));
        AppStart.idle();
        Bundle args = FavoriteShareFragmentTest.shown(main).getArguments();
        assertEquals("T", args.getString("title"));
        assertEquals("hi http://p.example/a", args.getString("text"));
        assertEquals("http://p.example/a", args.getString("linkUrl"));

        // Without a page link the image's link is shared.
        FavoriteShareFragmentTest.shown(main).getView().findViewById(R.id.done_container).performClick();
        AppStart.idle();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                "examplebrowser://share?text=look&img_url=http%3A%2F%2Fimg.example%2Fa.png");
        AppStart.idle();
        args = FavoriteShareFragmentTest.shown(main).getArguments();
        assertEquals("look http://img.example/a.png", args.getString("text"));
        assertEquals("http://img.example/a.png", args.getString("linkUrl"));
    }

    @Test
    public void aShareLinkWithoutTextSharesTheLinkAlone() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        WebView view = PageLoadTest.open(main, "http://localhost/share.html");
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                "examplebrowser://share?title=T&page_url=http%3A%2F%2Fp.example%2Fa");
        AppStart.idle();
        assertEquals("http://p.example/a", FavoriteShareFragmentTest.shown(main).getArguments().getString("text"));
    }

    @Test
    public void theAppsOwnShareLinkReachesItsRegisteredInterceptorAndOpensTheSharePanel() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        WebView view = PageLoadTest.open(main, "http://localhost/share.html");
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                "drarino://share?title=Shared&text=hi&page_url=http%3A%2F%2Fp.example%2Fb"));
        AppStart.idle();
        Bundle args = FavoriteShareFragmentTest.shown(main).getArguments();
        assertEquals("Shared", args.getString("title"));
        assertEquals("hi", args.getString("text"));
        assertEquals("http://p.example/b", args.getString("linkUrl"));
    }

    @Test
    public void onlyThePortalsPagesMayShareFromScript() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        WebView other = PageLoadTest.open(main, "http://xexamplebrowser.example/a");
        ((NativeShareHandler.NativeShareBridge) shadowOf(other).getJavascriptInterface("ShareInPage"))
                .nativeShare("T", "hi", "http://img.example/a.png", "http://p.example/a");
        AppStart.idle();
        assertNull(FavoriteShareFragmentTest.shown(main));

        WebView portal = PageLoadTest.open(main, "https://news.examplebrowser.example/a");
        ((NativeShareHandler.NativeShareBridge) shadowOf(portal).getJavascriptInterface("ShareInPage"))
                .nativeShare("T", "hi", "http://img.example/a.png", "http://p.example/a");
        AppStart.idle();
        assertEquals("http://p.example/a", FavoriteShareFragmentTest.shown(main).getArguments().getString("linkUrl"));
    }
}
