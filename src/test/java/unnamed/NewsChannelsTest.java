package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.OperaMainActivity;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.pushedcontent.DrarinoPushedContentManager.PushedContentType;
import com.opera.newsflow.channelmanager.ChannelManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The feed's picture and joke channels from the channel strip, and the bottom bar's video page. */
@RunWith(RobolectricTestRunner.class)
public class NewsChannelsTest extends NewsTestBase {
    static View openChannel(OperaMainActivity main, String title) throws Exception {
        ((View) NewsFlowTest.findText(main.getWindow().getDecorView(), title).getParent()).performClick();
        NewsServer.settle();
        return ((NewsFlowPager) main.findViewById(R.id.news_main_view)).getCurrentPage().getView();
    }

    @Test
    public void thePicturesTabShowsTheAlbumsOfThePictureServer() throws Exception {
        OperaMainActivity main = launchWithNews().get();
        View page = openChannel(main, "Pictures");
        assertTrue(server.requests.toString(), server.requests.contains(
                "/v1/meitu/albums?uid=" + com.opera.android.utilities.DeviceInfoUtils.getDeviceIdentifier(main) + "&channel=beauty&seq=0"));
        // An album row shows its picture count.
        assertEquals("2", ((TextView) page.findViewById(R.id.picture_count)).getText().toString());
    }

    @Test
    public void theJokesTabShowsTheJokesOfTheJokeServer() throws Exception {
        OperaMainActivity main = launchWithNews().get();
        View page = openChannel(main, "Jokes");
        assertTrue(server.requests.toString(), server.requests.get(server.requests.size() - 1).startsWith("/client/recommend?"));
        assertNotNull(NewsFlowTest.findText(page, "Local joke"));
    }

    @Test
    public void theVideoButtonShowsTheVideoChannelOnItsOwnPage() throws Exception {
        OperaMainActivity main = launchWithNews().get();
        server.requests.clear();
        main.findViewById(R.id.bottom_navigation_bar_video).performClick();
        NewsServer.settle();
        assertTrue(server.requests.toString(), server.requests.get(0).endsWith("&category=video"));
        View page = main.getSupportFragmentManager().findFragmentById(R.id.fragment_content).getView();
        assertTrue(NewsFlowTest.findText(page, "Local headline").isShown());
    }

    @Test
    public void aChannelWhoseFetchFailsAtOnceEndsItsRefresh() throws Exception {
        // A pushed news config with a Renmin channel; no renmin-server-url is set, so its fetch
        // fails before any request is made.
        File config = DrarinoPushedContentManager.getInstance().getPushedContentTypeConfig(PushedContentType.NEWS_CONFIG_V2);
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), ("{\"providers\":[{\"id\":\"DRARINO\",\"name\":\"D\",\"channels\":[{\"name\":\"Recommended\",\"id\":\"tuijian\"}],"
                + "\"defaults\":[\"tuijian\",\"renmin\"]},{\"id\":\"RENMIN\",\"name\":\"R\",\"channels\":[{\"name\":\"People\",\"id\":\"renmin\"}]}],"
                + "\"profiles\":[{\"id\":\"p\",\"base_provider\":\"DRARINO\",\"overrides\":{\"renmin\":\"RENMIN\"}}],\"profile_weights\":{\"p\":1}}")
                .getBytes(StandardCharsets.UTF_8));
        Field initialized = ChannelManager.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(ChannelManager.getInstance(), false);
        ChannelManager.getInstance().initialize();

        openChannel(launchWithNews().get(), "People");
        ChannelContract people = ChannelManager.getInstance().getChannelAt(1);
        assertEquals("renmin", people.getId());
        // hasMore() reports the channel's refreshing flag (BaseChannel2); while set, no refresh starts.
        assertFalse(people.hasMore());
    }
}
