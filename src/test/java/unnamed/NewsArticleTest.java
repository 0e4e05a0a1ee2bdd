package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.opera.android.OperaMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opening a news item: the tab goes to its article and the click is reported to the news server. */
@RunWith(RobolectricTestRunner.class)
public class NewsArticleTest extends NewsTestBase {
    @Test
    public void tappingAHeadlineOpensItsArticle() throws Exception {
        OperaMainActivity main = launchWithNews().get();
        server.requests.clear();

        View row = (View) NewsFlowTest.findText(main.getWindow().getDecorView(), "Local headline").getParent();
        row.performClick();
        NewsServer.settle();

        assertTrue(server.requests.toString(), server.requests.contains("/v1/user_click"));
        // The tab is asked for the article (its loading is the browser part's).
        assertEquals(server.url + "/article", main.getTabManager().getCurrentTab().getThumbnailUrl());
    }
}
