package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.LocalHttp;
import com.opera.android.OperaMainActivity;
import com.opera.android.favorites.SpeedDialTest;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedDialBadgeTest {
    @Test
    public void theNotifyServersCountShowsOnItsSpeedDial() throws Exception {
        // The notify server on this machine counts new messages per speed dial URL.
        HttpServer notify = LocalHttp.serve(exchange -> LocalHttp.reply(exchange, 200, ("<response>"
                + "<errcode>0</errcode><now>100</now><next>300</next><items>"
                + "<item><url>http://localhost/one.html</url><number>150</number></item>"
                + "<item><url>http://localhost/two.html</url><number>0</number></item>"
                + "</items></response>").getBytes(StandardCharsets.UTF_8)));
        AppStart.switches("--notify-server-url=http://127.0.0.1:" + notify.getAddress().getPort());
        OperaMainActivity main = AppStart.launch().get();
        FavoriteManager.getInstance().addFavorite("One", "http://localhost/one.html", null);
        FavoriteManager.getInstance().addFavorite("Two", "http://localhost/two.html", null);
        AppStart.idle();

        // The counts are asked for ten seconds after the tiles first bind their badges.
        for (int i = 0; i < 20 && SpeedDialTest.tile(main, "One").findViewById(R.id.number_notifier) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        notify.stop(0);
        TextView count = SpeedDialTest.tile(main, "One").findViewById(R.id.number_notifier);
        assertTrue(count.isShown() && count.getWidth() > 0 && count.getHeight() > 0);
        assertEquals("99+", count.getText().toString());
        // A zero count gives no badge.
        View none = SpeedDialTest.tile(main, "Two").findViewById(R.id.number_notifier);
        assertTrue(none == null || none.getVisibility() != View.VISIBLE);
    }
}
