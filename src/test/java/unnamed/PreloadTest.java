package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreloadTest {
    @Test
    public void withThePreloadSettingOnThePagesNextPageLoadsAheadAndForwardShowsIt() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        WebView view = PageLoadTest.open(main, "http://localhost/part1.html");
        // The page's preload script (run by the engine, not in the sources) names the next page over the bridge.
        TabSession.TabJsInterface page = (TabSession.TabJsInterface) shadowOf(view).getJavascriptInterface("OperaCallback");
        ProxyBrowserView tab = main.getTabManager().getCurrentTab().getTabController();
        page.preload("http://localhost/part2.html", "http://localhost/part1.html");
        AppStart.idle();
        assertNull(tab.previewPart);

        AppStart.openSettings(main);
        ((ListView) main.findViewById(R.id.settings_content)).setSelection(1); // the advanced rows
        AppStart.idle();
        main.findViewById(R.id.settings_preload).findViewById(R.id.toggle).performClick();
        main.onBackPressed();
        AppStart.idle();
        page.preload("http://localhost/part2.html", "http://localhost/part1.html");
        AppStart.idle();
        assertEquals("http://localhost/part2.html",
                shadowOf(((WebviewBrowserView) tab.previewPart.browser).getWebView2()).getLastLoadedUrl());
        assertEquals("http://localhost/part1.html", main.getTabManager().getCurrentTab().getUrl());

        TabSession preview = tab.previewPart;
        main.findViewById(R.id.bottom_navigation_bar_forward_button).performClick();
        AppStart.idle();
        assertSame(preview, tab.currentPart);
    }
}
