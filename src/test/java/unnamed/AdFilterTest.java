package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.LocalHttp;
import com.opera.android.OperaMainActivity;
import com.opera.android.StartRunner;
import com.opera.android.adfilter.AdFilterManager;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.pushedcontent.DrarinoPushedContentManager.PushedContentType;
import com.opera.android.settings.StatusButton;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdFilterTest {
    @Test
    public void withTheSettingOnThePushedFilterListBlocksItsAdsForThePage() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        AppStart.openSettings(main);
        ((android.widget.ListView) main.findViewById(R.id.settings_content)).setSelection(1); // the advanced rows
        AppStart.idle();
        main.findViewById(R.id.settings_ad_filter_settings).performClick();
        AppStart.idle();
        main.findViewById(R.id.settings_ad_filter).findViewById(R.id.toggle).performClick();
        AppStart.idle();

        // The filter list as the pushed-content check leaves it: its resource fetched, its config handed on.
        File zip = DrarinoPushedContentManager.getInstance().getResourceFile(PushedContentType.AD_FILTER, "filterlist.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("adfilter.lst"));
            out.write("ads.example.com^\nnews.com##.banner\n".getBytes(StandardCharsets.UTF_8));
        }
        String config = "<AdFilter><Resource name=\"filterlist\" fileName=\"filterlist.zip\"/></AdFilter>";
        assertTrue(AdFilterManager.getInstance().onNewPushedContent(config.getBytes(StandardCharsets.UTF_8)));

        // The renderer stand-in asks the page's client about each request of the page: the ad's is answered empty, unfetched.
        HttpServer server = LocalHttp.serve(exchange -> LocalHttp.reply(exchange, 200,
                "<img src=\"http://ads.example.com/ad.png\"><img src=\"cat.png\">".getBytes(StandardCharsets.UTF_8)));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.html";
        WebView view = PageLoadTest.open(main, url);
        StartRunner.render(view, url);
        server.stop(0);
        TabSession.TabJsInterface page = (TabSession.TabJsInterface) shadowOf(view).getJavascriptInterface("OperaCallback");
        assertTrue(page.matchUrl("http://ads.example.com/ad.js", -1, "news.com", true));
        assertFalse(page.matchUrl("http://cdn.example.com/app.js", -1, "news.com", true));
        assertTrue(page.getSelectorsForDomain("news.com").startsWith(".banner"));

        // With the setting off nothing is blocked or hidden.
        main.findViewById(R.id.settings_ad_filter).findViewById(R.id.toggle).performClick();
        AppStart.idle();
        assertFalse(page.matchUrl("http://ads.example.com/ad.js", -1, "news.com", true));
        assertEquals("", page.getSelectorsForDomain("news.com"));

        // The settings row counts the ad blocked while the page loaded.
        AppStart.openSettings(main);
        ((android.widget.ListView) main.findViewById(R.id.settings_content)).setSelection(1);
        AppStart.idle();
        StatusButton row = (StatusButton) main.findViewById(R.id.settings_ad_filter_settings);
        assertTrue(row.isShown());
        assertEquals(main.getString(R.string.ad_filter_count, 1), row.getStatus());
    }
}
