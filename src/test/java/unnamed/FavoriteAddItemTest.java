package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.LocalHttp;
import com.opera.android.OperaMainActivity;
import com.opera.android.favorites.SpeedDialTest;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.StringUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoriteAddItemTest {
    @Test
    public void newSitesOfTheSpeedDialServerBadgeTheAddTileUntilItIsOpened() throws Exception {
        // The speed dial server on this machine has a new site list (a new token).
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = LocalHttp.serve(exchange -> {
            boolean front = exchange.getRequestURI().getPath().equals("/sdf/front.json");
            asked.addAndGet(front ? 1 : 0);
            LocalHttp.reply(exchange, front ? 200 : 404, front ? ("{\"result\":0,\"payload\":{\"token\":5,"
                    + "\"placeholder\":[\"f\"],\"standby\":{},\"more\":{},"
                    + "\"suggestions\":{\"f\":[{\"url\":\"http://localhost/new.html\",\"name\":\"New\"}]}}}")
                    .getBytes(StandardCharsets.UTF_8) : null);
        });
        AppStart.switches("--speeddial-server-url=http://127.0.0.1:" + server.getAddress().getPort());
        // The new site's icon, as an earlier download left it.
        File dir = RuntimeEnvironment.getApplication().getDir("add_fav", Context.MODE_PRIVATE);
        Files.write(new File(dir, StringUtils.digest("http://localhost/new.html") + ".png").toPath(),
                Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="));
        OperaMainActivity main = AppStart.launch().get();
        for (int i = 0; i < 20 && asked.get() == 0; i++) {
            Thread.sleep(100);
        }
        AppStart.idle();
        server.stop(0);
        String plus = main.getString(R.string.favorite_plus_title);
        // Without the messages setting "notify when a site is added" the tile shows nothing.
        assertFalse(SpeedDialTest.tile(main, plus).findViewById(R.id.add_fav_notify).isShown());

        SettingsManager.getInstance().setBoolean("add_fav_notify_enabled", true);
        AppStart.idle();
        assertTrue(SpeedDialTest.tile(main, plus).findViewById(R.id.add_fav_notify).isShown());

        // Opening the add page clears the badge.
        SpeedDialTest.tap(SpeedDialTest.tile(main, plus));
        main.onBackPressed();
        AppStart.idle();
        assertEquals(View.GONE, SpeedDialTest.tile(main, plus).findViewById(R.id.add_fav_notify).getVisibility());
    }
}
