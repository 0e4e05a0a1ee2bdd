package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.EventDispatcher;
import com.opera.android.LocalHttp;
import com.opera.android.OperaMainActivity;
import com.opera.android.browser.Browser;
import com.opera.android.browser.BrowserGotoOperation;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedDialFarmTest {
    @Test
    public void afterAPageHomeAndTheFarmShowTheirViews() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        PageLoadTest.open(main, "http://localhost/a.html");
        main.findViewById(R.id.bottom_navigation_bar_home_button).performClick();
        AppStart.idle();
        assertTrue(main.getTabManager().getCurrentTab().getUrl().startsWith("operaui://startpage"));
        assertTrue(main.findViewById(R.id.grid).isShown());

        PageLoadTest.open(main, "http://localhost/b.html");
        EventDispatcher.post(new BrowserGotoOperation("operaui://speeddialfarm", Browser.UrlOrigin.Typed));
        AppStart.idle();
        assertTrue(main.findViewById(R.id.sdf_webview).isShown());
    }

    @Test
    public void theFarmPagesBackgroundPostSendsItsTextAsUtf8() throws Exception {
        final List<byte[]> bodies = new CopyOnWriteArrayList<byte[]>();
        HttpServer http = LocalHttp.serve(exchange -> {
            bodies.add(exchange.getRequestBody().readAllBytes());
            LocalHttp.reply(exchange, 200, null);
        });
        try {
            OperaMainActivity main = AppStart.launch().get();
            EventDispatcher.post(new BrowserGotoOperation("operaui://speeddialfarm", Browser.UrlOrigin.Typed));
            AppStart.idle();
            SpeedDialFarmController.BackgroundRequestBridge page = (SpeedDialFarmController.BackgroundRequestBridge)
                    shadowOf((WebView) main.findViewById(R.id.sdf_webview)).getJavascriptInterface("DrarinoBrowser");
            page.backgroundRequest("{\"method\":\"post\",\"url\":\"http://127.0.0.1:" + http.getAddress().getPort()
                    + "/\",\"content\":\"\u4f60\u597d\"}");
            for (int i = 0; i < 200 && bodies.isEmpty(); i++) {
                AppStart.idle();
                Thread.sleep(50);
            }
            assertArrayEquals("\u4f60\u597d".getBytes(StandardCharsets.UTF_8), bodies.get(0));
        } finally {
            http.stop(0);
        }
    }
}
