package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.opera.android.AppStart;
import com.opera.android.LocalHttp;
import com.opera.android.OperaMainActivity;
import com.opera.android.utilities.StringUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class PluginJobTest {
    @Test
    public void anActionUrlFetchesItsPluginFromThePluginServerAndAnUnsignedOneIsRefused() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String apkUrl = base + "/Reader.apk";
        // The plugin server signs each manifest line with the program's salt.
        String line = "Reader.apk;" + apkUrl + ";" + StringUtils.md5("Reader.apk" + apkUrl + "MANIFEST_SALT_PLACEHOLDER")
                + ";digest;action://reader;false;20\n"
                + "Ezine.apk;" + base + "/Ezine.apk;unsigned;digest;action://ezine;false;20\n";
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            byte[] body = (exchange.getRequestURI().getPath().equals("/manifest") ? line : "not a signed package")
                    .getBytes(StandardCharsets.UTF_8);
            LocalHttp.reply(exchange, 200, body);
        });
        server.start();
        try {
            AppStart.switches("--plugin-manifest-url=" + base + "/manifest");
            ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000); // the device's free space
            OperaMainActivity main = AppStart.launch().get();
            for (int i = 0; i < 30 && !new File(UrlDispatcher2.getPluginDir(), "manifest.cfg").exists(); i++) {
                Thread.sleep(100);
                AppStart.idle();
            }
            // A link to the plugin's URL on a page (the WebView engine asks its client).
            WebView webView = new WebviewBrowserView(main).getWebView2();
            // A manifest line whose salted digest does not match is not registered.
            assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "action://ezine"));
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "action://reader"));
            AppStart.idle();
            PluginLoadingFragment panel = null;
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof PluginLoadingFragment) panel = (PluginLoadingFragment) f;
            }
            assertEquals("action://reader", panel.getPlugin().getUrl());
            for (int i = 0; i < 30 && !asked.contains("/Reader.apk"); i++) {
                Thread.sleep(100);
                AppStart.idle();
            }
            Thread.sleep(300);
            AppStart.idle();
            // The package is fetched but, unsigned, never installed.
            assertEquals(Plugin.State.REMOTE, panel.getPlugin().getState());
            assertFalse(new File(UrlDispatcher2.getPluginDir(), "Reader.apk").exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aPluginsPageViewKeyNamesItsActionFirstAsItsOtherKeysDo() {
        assertEquals("PlayerPv", StatNameResolver.getInstance().getPvKey("action://player"));
    }
}
