package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.OperaMainActivity;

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
}
