package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ErrorPageHandlerTest {
    @Test
    public void aFailedPageShowsTheErrorPageWhoseButtonReloads() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        WebView view = PageLoadTest.open(main, "http://localhost:1/down.html");
        ShadowWebView page = shadowOf(view);
        page.getWebViewClient().onReceivedError(view, -2, "net::ERR_CONNECTION_REFUSED", "http://localhost:1/down.html");

        assertEquals("http://localhost:1/down.html", page.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(page.getLastLoadDataWithBaseURL().data.length() > 0);
        assertNotNull(page.getJavascriptInterface("DrarinoNetworkInfo"));
        ((ErrorPageHandler.ErrorPageJsInterface) page.getJavascriptInterface("OperaErrorPage")).reloadPage();
        AppStart.idle();
        assertEquals(1, page.getReloadInvocations());
    }
}
