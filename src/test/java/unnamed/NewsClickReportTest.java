package unnamed;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.opera.android.OperaMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The click on a news item as the news server gets it. */
@RunWith(RobolectricTestRunner.class)
public class NewsClickReportTest extends NewsTestBase {
    @Test
    public void aTappedHeadlineIsReportedByItsArticleId() throws Exception {
        OperaMainActivity main = launchWithNews().get();
        server.bodies.clear();

        ((View) NewsFlowTest.findText(main.getWindow().getDecorView(), "Local headline").getParent()).performClick();
        NewsServer.settle();

        assertTrue(server.bodies.toString(), server.bodies.toString().contains("\"nids\":[\"n1\"]"));
    }
}
