package unnamed;

import static org.junit.Assert.assertTrue;

import com.opera.android.onlineconfig.OnlineConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start page's news refreshes itself at the interval that the online configuration sets. */
@RunWith(RobolectricTestRunner.class)
public class NewsAutoRefreshTest extends NewsTestBase {
    @Test
    public void theCollapsedFeedFetchesTheNewestAgainEachInterval() throws Exception {
        OnlineConfiguration.getInstance().onNewPushedContent(
                "{\"newsRefresh\":{\"refreshIntervalSeconds\":1}}".getBytes());
        launchWithNews();
        int first = newest();

        Thread.sleep(1500); // the refresh timer runs on its own thread
        NewsServer.settle();
        assertTrue(server.requests.toString(), newest() > first);
    }

    private int newest() {
        int n = 0;
        for (String request : server.requests.toArray(new String[0])) {
            n += request.startsWith("/v2/fetch_newest?") ? 1 : 0;
        }
        return n;
    }
}
