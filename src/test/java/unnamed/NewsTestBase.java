package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.settings.SettingsManager;
import com.opera.newsflow.channelmanager.ChannelManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: the news tests' set-up, a news server on this machine for each test, and the app
 * started with the news feed on.
 */
public abstract class NewsTestBase {
    NewsServer server;

    @Before
    public void startNewsServer() throws Exception {
        server = new NewsServer();
    }

    /**
     * The channels and the pages' refresh timers are the app's own and outlive this test's looper:
     * a fetch still running when the looper is reset never clears its channel's refreshing flag, so
     * a later test's refreshes would be refused (BaseChannel2.setEnabled), and the timers would
     * start fetches in later tests. The pages are made inactive, as the pager does with pages that
     * are not shown, which stops their timers, and the channels' fetches end before the server stops.
     */
    @After
    public void stopNewsServer() throws Exception {
        NewsFlowPager pager = AppStart.lastLaunched == null ? null
                : (NewsFlowPager) AppStart.lastLaunched.get().findViewById(R.id.news_main_view);
        if (pager != null && pager.getAdapter() != null) {
            for (NewsFlowPage page : ((TabPagerAdapter2) pager.getAdapter()).getItems()) {
                page.setActive(false);
            }
        }
        for (int i = 0; i < 600 && fetching(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
    }

    private static boolean fetching() {
        for (ChannelContract channel : ChannelManager.getInstance().getChannels()) {
            // The channel's refresh and load-more flags (BaseChannel2).
            if (channel.hasMore() || channel.isLoading()) {
                return true;
            }
        }
        return false;
    }

    /** Starts the app with the news on (the settings row sets newsflow_enable) and lets it load. */
    static ActivityController<OperaMainActivity> launchWithNews() throws Exception {
        SettingsManager.getInstance().setBoolean("newsflow_enable", true);
        ActivityController<OperaMainActivity> main = AppStart.launch();
        NewsServer.settle();
        return main;
    }
}
