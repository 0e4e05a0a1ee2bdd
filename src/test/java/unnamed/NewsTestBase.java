package unnamed;

import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.settings.SettingsManager;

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

    @After
    public void stopNewsServer() {
        server.stop();
    }

    /** Starts the app with the news on (the settings row sets newsflow_enable) and lets it load. */
    static ActivityController<OperaMainActivity> launchWithNews() throws Exception {
        SettingsManager.getInstance().setBoolean("newsflow_enable", true);
        ActivityController<OperaMainActivity> main = AppStart.launch();
        NewsServer.settle();
        return main;
    }
}
