package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;
import com.opera.android.browser.Browser;
import com.opera.android.browser.BrowserGotoOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Alone in its class: the history's bus subscriber is the app singleton's, made once in a test JVM. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTitleTest {
    /** A title arrives while its page loads (an untitled page's is its URL): each row keeps its own page's title. */
    @Test
    public void eachPageIsListedUnderItsOwnTitle() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        String[][] pages = {{"http://localhost/t1.html", "Titled"}, {"http://localhost/t2.html", "http://localhost/t2.html"}};
        for (String[] page : pages) {
            EventDispatcher.post(new BrowserGotoOperation(page[0], Browser.UrlOrigin.Typed));
            AppStart.idle();
            WebView view = ((WebviewBrowserView) main.getTabManager().getCurrentTab().getTabController()
                    .loadingPart.browser).getWebView2();
            shadowOf(view).getWebViewClient().onPageStarted(view, page[0], null);
            shadowOf(view).getWebChromeClient().onReceivedTitle(view, page[1]);
            shadowOf(view).getWebViewClient().onPageFinished(view, page[0]);
            AppStart.idle();
        }
        ViewGroup today = HistoryTest.historyAfterVisiting(main);
        assertEquals(2, today.getChildCount());
        for (int i = 0; i < 2; i++) { // the latest first
            assertEquals(pages[1 - i][0], ((TextView) today.getChildAt(i).findViewById(R.id.history_item_url)).getText().toString());
            assertEquals(pages[1 - i][1], ((TextView) today.getChildAt(i).findViewById(R.id.history_item_title)).getText().toString());
        }
    }
}
