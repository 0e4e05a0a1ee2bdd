package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.settings.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Entering news mode from an action:// speed dial. */
@RunWith(RobolectricTestRunner.class)
public class NewsModeTest {
    private NewsServer server;

    @Before
    public void setUp() throws Exception {
        server = new NewsServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theVideoSpeedDialOpensTheVideoChannelInNewsMode() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        SettingsManager.getInstance().setBoolean("newsflow_enable", true);
        NewsServer.settle();
        assertFalse(main.isNewsMode());

        // A speed dial of the action kind, as a sync or a pushed set brings it.
        FavoriteManager.getInstance().addFavorite("Video", "action://video", null);
        FavoriteManager.getInstance().findByUrl("action://video").onActivate();
        NewsServer.settle();

        assertTrue(main.isNewsMode());
        NewsFlowPager pager = (NewsFlowPager) main.findViewById(com.drarino.browser.R.id.news_main_view);
        assertEquals("shipin", pager.getCurrentPage().getChannel().getId());
    }
}
