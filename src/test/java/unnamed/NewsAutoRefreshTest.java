package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.opera.android.OperaMainActivity;
import com.opera.android.onlineconfig.OnlineConfiguration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start page's news refreshes itself at the interval that the online configuration sets; the
 * open feed shows its new-content tip instead, which refreshes when tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsAutoRefreshTest extends NewsTestBase {
    @Test
    public void theCollapsedFeedFetchesTheNewestAgainEachInterval() throws Exception {
        OnlineConfiguration.getInstance().onNewPushedContent(
                "{\"newsRefresh\":{\"refreshIntervalSeconds\":1}}".getBytes());
        launchWithNews();
        int first = newest();

        // The refresh timer ticks on its own thread, and the fetch answers from another.
        for (int i = 0; i < 600 && newest() == first; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(server.requests.toString(), newest() > first);
    }

    @Test
    public void theOpenFeedsNewContentTipRefreshesWhenTapped() throws Exception {
        OnlineConfiguration.getInstance().onNewPushedContent(
                "{\"newsRefresh\":{\"refreshIntervalSeconds\":1}}".getBytes());
        OperaMainActivity main = launchWithNews().get();
        ((NewsFlowPager) main.findViewById(com.drarino.browser.R.id.news_main_view)).refreshCurrentPage();
        NewsServer.settle();
        View tip = null;
        for (int i = 0; i < 600 && tip == null; i++) {
            // The refresh timer ticks on its own thread; the looper runs without moving the clock,
            // which would hide the tip again after its 10 s.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            tip = NewsFlowTest.findText(main.getWindow().getDecorView(), "New stories");
        }
        int before = newest();

        ((View) tip.getParent()).performClick();
        NewsServer.settle();
        assertTrue(server.requests.toString(), newest() > before);
    }

    /** The configuration is the app's own singleton, so the 1 s interval would outlive this test. */
    @After
    public void restoreTheDefaultInterval() {
        OnlineConfiguration.getInstance().onNewPushedContent("{}".getBytes());
    }

    private int newest() {
        int n = 0;
        for (String request : server.requests.toArray(new String[0])) {
            n += request.startsWith("/v2/fetch_newest?") ? 1 : 0;
        }
        return n;
    }
}
