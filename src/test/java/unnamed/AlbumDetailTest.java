package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.LocalHttp;
import com.opera.android.OperaMainActivity;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.CommandLine;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The picture channel's sub-channel tabs and albums, served by the picture server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AlbumDetailTest {
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    @After
    public void tearDown() {
        server.stop(0);
        CommandLine.initFromFile("/nonexistent");
    }

    private OperaMainActivity openPictures() throws Exception {
        server = LocalHttp.serve(ex -> {
            requests.add(ex.getRequestURI().toString());
            String path = ex.getRequestURI().getPath();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            String body = path.equals("/v1/meitu/albums") ? "{\"success\":true,\"data\":[{\"id\":7,\"title\":\"Local album\","
                    + "\"url\":\"" + base + "/a.png\",\"width\":4,\"height\":3,\"pictureCount\":2,\"sort\":5}]}"
                    : path.equals("/v1/meitu/album") ? "{\"success\":true,\"data\":{\"id\":7,\"title\":\"Local album\",\"images\":["
                    + "{\"id\":1,\"url\":\"" + base + "/1.png\",\"width\":4,\"height\":3},"
                    + "{\"id\":2,\"url\":\"" + base + "/2.png\",\"width\":4,\"height\":3}]}}"
                    : "{\"success\":true,\"data\":[]}";
            LocalHttp.reply(ex, 200, body.getBytes(StandardCharsets.UTF_8));
        });
        AppStart.switches("--news-server-url=http://127.0.0.1:" + server.getAddress().getPort());
        SettingsManager.getInstance().setBoolean("newsflow_enable", true);
        OperaMainActivity main = AppStart.launch().get();
        NewsServer.settle();
        ((View) NewsFlowTest.findText(main.getWindow().getDecorView(), "Pictures").getParent()).performClick();
        NewsServer.settle();
        return main;
    }

    @Test
    public void aSubChannelTabLoadsItsOwnAlbums() throws Exception {
        OperaMainActivity main = openPictures();
        requests.clear();
        View page = ((NewsFlowPager) main.findViewById(R.id.news_main_view)).getCurrentPage().getView();
        TextView scenery = NewsFlowTest.findText(page, "Scenery");
        ((View) scenery.getParent()).performClick();
        NewsServer.settle();
        assertTrue(NewsFlowTest.findText(page, "Scenery").isActivated());
        // The new sub-channel has loaded nothing yet, so it asks from the start (the first one is past 5).
        assertEquals(1, requests.size());
        assertTrue(requests.toString(), requests.get(0).startsWith("/v1/meitu/albums?") && requests.get(0).endsWith("&seq=0")
                && requests.get(0).contains("channel=scenery"));
    }

    @Test
    public void tappingAnAlbumShowsItsPicturesOneByOne() throws Exception {
        OperaMainActivity main = openPictures();

        View row = ((NewsFlowPager) main.findViewById(R.id.news_main_view)).getCurrentPage().getView().findViewById(R.id.picture_count);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        NewsServer.settle();

        // The album's pictures are asked for and fetched.
        String asked = requests.toString();
        assertTrue(asked, asked.contains("/v1/meitu/album?") && asked.contains("&id=7") && asked.contains("/1.png") && asked.contains("/2.png"));
        View album = main.getSupportFragmentManager().findFragmentByTag("NewsAlbumDetailFragment").getView();
        assertEquals("1/2", ((TextView) album.findViewById(R.id.full_photo_count)).getText().toString());
        assertTrue(album.findViewById(R.id.full_photo_count).isShown());
    }
}
