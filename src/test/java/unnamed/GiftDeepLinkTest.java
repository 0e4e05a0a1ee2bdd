package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gift site's vendor://user/ links on a page open its pages in the gift panel. */
@RunWith(RobolectricTestRunner.class)
public class GiftDeepLinkTest {
    @Test
    public void aBindPhoneLinkOpensTheGiftSitesBindingPage() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        WebView view = PageLoadTest.open(main, "http://localhost/account.html");
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "vendor://user/bindphone"));
        AppStart.idle();

        GiftWebFragment panel = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            panel = f instanceof GiftWebFragment ? (GiftWebFragment) f : panel;
        }
        assertEquals("https://gift.vendor.example/v2/binding", shadowOf(panel.getWebView()).getLastLoadedUrl());
    }
}
