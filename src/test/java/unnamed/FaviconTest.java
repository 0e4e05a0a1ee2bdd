package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.drarino.browser.R;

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
        // The tab menu's row shows the page's icon.
        main.findViewById(R.id.bottom_navigation_bar_tab_button).performClick();
        AppStart.idle();
        ListView list = (ListView) main.findViewById(R.id.tab_menu_list);
        list.layout(0, 0, 320, 2000);
        ImageView rowIcon = (ImageView) list.getChildAt(0).findViewById(R.id.tab_menu_item_icon);
        assertTrue(rowIcon.isShown());
        assertEquals(16, ((BitmapDrawable) rowIcon.getDrawable()).getBitmap().getWidth());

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
