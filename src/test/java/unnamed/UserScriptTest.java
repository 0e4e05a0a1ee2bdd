package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
            // The start's own loader hands each page the pushed scripts that include it; the page's
            // tab runs its night-mode script after them, so what reaches each page is noted on the way.
            final ScriptLoader start = ScriptLoader.getInstance();
            final List<String> ran = new ArrayList<>();
            ScriptLoader.setInstance(new ScriptLoader() {
                @Override
                public void requestScript(final ScriptCallback page, String url) {
                    start.requestScript(script -> {
                        ran.add(url + " " + script);
                        page.executeScript(script);
                    }, url);
                }
            });
            PageLoadTest.open(main, "http://news.com/a.html");
            PageLoadTest.open(main, "http://other.com/a.html");
            for (int i = 0; i < 20 && ran.size() < 2; i++) {
                Thread.sleep(100);
                AppStart.idle();
            }
            assertTrue(ran.get(0).startsWith("http://news.com/a.html") && ran.get(0).contains("window.fixed = 1;"));
            assertFalse(ran.get(1).contains("window.fixed"));
        } finally {
            server.stop(0);
        }
    }
}
