package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.drarino.browser.R;

import com.opera.android.AppStart;
import com.opera.android.EventDispatcher;
import com.opera.android.LocalHttp;
import com.opera.android.OperaMainActivity;
import com.opera.android.favorites.SpeedDialTest;

import com.sun.net.httpserver.HttpServer;

import java.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoritesManagerTest {
    /** The pushed set, its thumbnails under the given resource path. */
    static String pushed(String resources) {
        return "<Favorites resourcePath=\"" + resources + "\">"
                + "<Favorite id=\"9101\" title=\"Pushed\" url=\"http://localhost/pushed.html\" thumb=\"p.png\"/>"
                + "<FavoriteFolder id=\"9102\" title=\"Box\">"
                + "<Favorite id=\"9103\" title=\"Inner\" url=\"http://localhost/inner.html\" thumb=\"i.png\"/>"
                + "<Favorite id=\"9104\" title=\"Other\" url=\"http://localhost/other.html\" thumb=\"o.png\"/>"
                + "</FavoriteFolder></Favorites>";
    }

    @After
    public void tearDown() {
        // The end of the app's process: the main activity's subscribers leave the bus.
        EventDispatcher.clear(EventDispatcher.Group.Main);
    }

    @Test
    public void pushedSpeedDialsAndFoldersJoinTheGridAndAFolderOpensInItsPopup() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        // The pushed content's thumbnail server, on this machine.
        HttpServer thumbs = LocalHttp.serve(exchange -> {
            byte[] png = Base64.getDecoder().decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
            LocalHttp.reply(exchange, 200, png);
        });
        String resources = "http://127.0.0.1:" + thumbs.getAddress().getPort() + "/";
        // The pushed-content manager hands the favourites set over on its own thread and waits
        // until the grid has taken it.
        Thread push = new Thread(() -> FavoritesManager.getInstance().onNewPushedContent(pushed(resources).getBytes()));
        push.start();
        for (int i = 0; i < 20 && push.isAlive(); i++) {
            AppStart.idle();
            push.join(200);
        }
        AppStart.idle();
        thumbs.stop(0);
        assertNotNull(SpeedDialTest.tile(main, "Pushed"));

        // The folder's tile previews its pushed children.
        assertNotNull(SpeedDialTest.tile(main, "Box"));
        assertNotNull(FavoriteManager.getInstance().findByUrl("http://localhost/inner.html"));

        // A tap on the folder opens its popup with the folder's speed dials.
        SpeedDialTest.tap(SpeedDialTest.tile(main, "Box"));
        View popup = main.findViewById(R.id.favorite_folder_popup);
        assertTrue(popup.isShown());
        assertNotNull(SpeedDialTest.find(popup.findViewById(R.id.folder_grid), "Inner"));
    }
}
