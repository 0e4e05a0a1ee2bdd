package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarino.browser.R;
import com.drarino.servers.SyncServer;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.settings.SettingsManager;
import com.opera.android.settings.StatusButton;
import com.opera.android.utilities.CommandLine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Syncing speed dials with a sync server on this machine, from the sync settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private SyncServer server;

    @Before
    public void setUp() throws Exception {
        server = new SyncServer();
        AppStart.switches("--sync-server-url=" + server.url());
    }

    @After
    public void tearDown() {
        server.stop();
        CommandLine.initFromFile("/nonexistent");
    }

    /** Signs in as session-1 and taps the sync screen's sync-now button. */
    static void syncNow(OperaMainActivity main) throws Exception {
        // What the passport sign-in page hands the app (its web page does not run here).
        UserManager.getInstance().setCookie2("session-1");
        UserManager.getInstance().setLoginState(2);
        AppStart.idle();
        main.findViewById(R.id.bottom_navigation_bar_opera_menu_button_in_main_ui).performClick();
        AppStart.idle();
        main.findViewById(R.id.function_menu_settings_button).performClick();
        AppStart.idle();
        main.findViewById(R.id.settings_drarino_sync).performClick();
        AppStart.idle();
        main.findViewById(R.id.sync_view_sync_now).performClick();
        NewsServer.settle();
    }

    @Test
    public void syncNowSendsTheSpeedDialsOfTheSignedInUser() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        FavoriteManager.getInstance().addFavorite("Local page", "http://127.0.0.1:9/local", null);
        syncNow(main);

        assertTrue(server.requestCount() > 0);
        StringBuilder titles = new StringBuilder();
        for (SyncServer.Item item : server.items("session-1", "favorite")) {
            titles.append(item.fields.get("title")).append(' ');
        }
        assertTrue(titles.toString(), titles.toString().contains("Local page"));
        // The row shows the time after its label's own separator.
        assertEquals("Last synced: " + SettingsManager.getInstance().getString("drarino_last_sync_time"),
                ((StatusButton) main.findViewById(R.id.sync_view_sync_now)).getStatus());
    }
}
