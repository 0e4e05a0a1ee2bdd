package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaviconTest {
    private static Bitmap icon(int side) {
        return Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
    }

    /** The kept icon of a site: a file named by its host in the store's folder. */
    private static File kept(String host) throws Exception {
        Field folder = WebpageFaviconStore.class.getDeclaredField("directory");
        folder.setAccessible(true);
        return new File((File) folder.get(WebpageFaviconStore.getInstance()), host);
    }

    @Test
    public void aPagesIconIsKeptForItsSiteUnlessOver10KbAndRenewedWeekly() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        WebView view = PageLoadTest.open(main, "http://localhost/a.html");
        assertFalse(kept("localhost").exists());
        // Robolectric's WebView fetches no icon: the page's chrome client is handed the one the engine reports.
        shadowOf(view).getWebChromeClient().onReceivedIcon(view, icon(16));
        assertTrue(kept("localhost").exists());
        assertEquals(16, WebpageFaviconStore.getInstance().loadFavicon("http://localhost/b.html").getWidth());

        // Icons over 10 KB are not kept; a kept one is renewed only after a week.
        WebpageFaviconStore store = WebpageFaviconStore.getInstance();
        store.saveFavicon("http://big.example/", icon(51));
        assertFalse(kept("big.example").exists());
        store.saveFavicon("http://site.example/a", icon(50));
        long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
        kept("site.example").setLastModified(now - 6 * day);
        store.saveFavicon("http://site.example/b", icon(20));
        assertEquals(now - 6 * day, kept("site.example").lastModified(), 1000);
        kept("site.example").setLastModified(now - 8 * day);
        store.saveFavicon("http://site.example/b", icon(20));
        assertTrue(kept("site.example").lastModified() > now - day);
    }
}
