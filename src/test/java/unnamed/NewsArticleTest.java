package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.settings.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opening a news item: the tab goes to its article and the click is reported to the news server. */
@RunWith(RobolectricTestRunner.class)
public class NewsArticleTest {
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
    public void tappingAHeadlineOpensItsArticle() throws Exception {
        SettingsManager.getInstance().setBoolean("newsflow_enable", true);
        OperaMainActivity main = AppStart.launch().get();
        NewsServer.settle();
        server.requests.clear();

        View row = (View) NewsFlowTest.findText(main.getWindow().getDecorView(), "Local headline").getParent();
        row.performClick();
        NewsServer.settle();

        assertTrue(server.requests.toString(), server.requests.contains("/v1/user_click"));
        // The tab is asked for the article (its loading is the browser part's).
        assertEquals(server.url + "/article", main.getTabManager().getCurrentTab().getThumbnailUrl());
    }
}
