package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.OperaStartActivityTest;

import java.util.ArrayList;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the items' texts have their real widths on the 320 px screen
public class BrowserContextMenuTest {
    private static void pick(OperaMainActivity main, int title) {
        ArrayList<View> found = new ArrayList<View>();
        main.getWindow().getDecorView().findViewsWithText(found, main.getString(title), View.FIND_VIEWS_WITH_TEXT);
        View item = found.get(0);
        // The whole item is on the screen, where a user can tap it.
        OperaStartActivityTest.assertShown(item);
        Rect seen = new Rect();
        assertTrue(item.getGlobalVisibleRect(seen) && seen.width() == item.getWidth());
        item.performClick();
        AppStart.idle();
    }

    @Test
    public void aLongPressOnALinkOrImageOffersItsActions() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        WebView view = PageLoadTest.open(main, "http://localhost/links.html");
        ShadowWebView page = shadowOf(view);
        page.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://localhost/next.html"));
        // The engine stand-in keeps long presses to itself; the press goes to the listener the view set.
        page.getOnLongClickListener().onLongClick(view);
        AppStart.idle();
        pick(main, R.string.ctx_menu_open_in_new_tab_background);
        assertEquals(2, main.getTabManager().getTabCount());
        assertEquals("http://localhost/links.html", main.getTabManager().getCurrentTab().getUrl());

        page.getOnLongClickListener().onLongClick(view);
        AppStart.idle();
        pick(main, R.string.ctx_menu_copy_link_address);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://localhost/next.html", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        page.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "http://localhost/cat.png"));
        page.getOnLongClickListener().onLongClick(view);
        AppStart.idle();
        pick(main, R.string.ctx_menu_share_image); // the share panel opens on the image
        FavoriteShareFragmentTest.shown(main).getView().findViewById(R.id.done_container).performClick();
        AppStart.idle();

        page.getOnLongClickListener().onLongClick(view);
        AppStart.idle();
        pick(main, R.string.ctx_menu_open_image);
        assertEquals(3, main.getTabManager().getTabCount());
        WebviewBrowserView opened = (WebviewBrowserView) main.getTabManager().getCurrentTab().getTabController().getCurrentView();
        assertEquals("http://localhost/cat.png", shadowOf(opened.getWebView2()).getLastLoadedUrl());
    }

    @Test
    public void downloadOnALinkFetchesTheLinkedFile() throws Exception {
        HttpServer server = DownloadsJobTest.serve();
        try {
            OperaMainActivity main = AppStart.launch().get();
            WebView view = PageLoadTest.open(main, "http://localhost/links.html");
            String file = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.txt";
            shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, file));
            shadowOf(view).getOnLongClickListener().onLongClick(view);
            AppStart.idle();
            pick(main, R.string.ctx_menu_download);
            DownloadItem3 task = DownloadsJobTest.firstTask();
            assertEquals(file, task.getSourceUrl());
            assertEquals(DownloadItem3.DownloadState.COMPLETED, task.getState());
        } finally {
            server.stop(0);
        }
    }
}
