package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.opera.android.AppStart;
import com.opera.android.LocalHttp;
import com.opera.android.OperaMainActivity;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.pushedcontent.DrarinoPushedContentManager.PushedContentType;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserScriptTest {
    @Test
    public void aPushedSiteFixRunsInThePagesItIncludes() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = path.equals("/UserJs/config.xml")
                    ? "<UserJs resourcePath=\"" + base + "/res/\"><Resource fileName=\"fix.js\"/></UserJs>"
                    : path.equals("/res/fix.js") ? "// @exclude http://other\\.com/.*\nwindow.fixed = 1;\n" : null;
            LocalHttp.reply(exchange, body == null ? 404 : 200, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        try {
            AppStart.switches("--pushed-content-url=" + base);
            OperaMainActivity main = AppStart.launch().get();
            File config = DrarinoPushedContentManager.getInstance().getPushedContentTypeConfig(PushedContentType.USERJS);
            for (int i = 0; i < 50 && !config.isFile(); i++) {
                Thread.sleep(100);
                AppStart.idle();
            }
            // The start's loader, as a later start makes it from the pushed scripts kept on the device;
            // it notes what each page has run once its scripts are handed over.
            List<String> ran = new ArrayList<>();
            ScriptLoader.setInstance(new UserScriptManager() {
                @Override
                protected void deliverScript(ScriptCallback page, String url) {
                    super.deliverScript(page, url);
                    ran.add(shadowOf(((WebviewBrowserView) page).getWebView2()).getLastEvaluatedJavascript());
                }
            }.load(main));
            PageLoadTest.open(main, "http://news.com/a.html");
            PageLoadTest.open(main, "http://other.com/a.html");
            for (int i = 0; i < 20 && ran.size() < 2; i++) {
                Thread.sleep(100);
                AppStart.idle();
            }
            assertTrue(ran.get(0).contains("window.fixed = 1;"));
            assertFalse(ran.get(1).contains("window.fixed"));
        } finally {
            server.stop(0);
        }
    }
}
