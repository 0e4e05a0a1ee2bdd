package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.View;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.OperaStartActivity;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.UrlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Entering news mode from an action:// speed dial and from the news shortcut. */
@RunWith(RobolectricTestRunner.class)
public class NewsModeTest extends NewsTestBase {
    @Test
    public void theVideoSpeedDialOpensTheVideoChannelInNewsMode() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        SettingsManager.getInstance().setBoolean("newsflow_enable", true);
        NewsServer.settle();
        assertFalse(main.isNewsMode());

        // A speed dial of the action kind, as a sync or a pushed set brings it.
        FavoriteManager.getInstance().addFavorite("Video", "action://video", null);
        FavoriteManager.getInstance().findByUrl("action://video").onActivate();
        NewsServer.settle();

        assertTrue(main.isNewsMode());
        NewsFlowPager pager = (NewsFlowPager) main.findViewById(com.drarino.browser.R.id.news_main_view);
        assertEquals("shipin", pager.getCurrentPage().getChannel().getId());
        // The shown channel's pull to refresh asks the news server for it.
        assertTrue(server.requests.toString(), server.requests.get(server.requests.size() - 1).endsWith("&category=video"));
    }

    @Test
    public void theExpandedNewsShowsItsChannelStripAtThePageTopOverTheFavorites() throws Exception {
        OperaMainActivity main = launchWithNews().get();
        // As a swipe up on the news list does.
        ((NewsFlowPager) main.findViewById(R.id.news_main_view)).updateCurrentPage(true, true);
        NewsServer.settle();

        assertTrue(main.isNewsMode());
        // The activity keeps the action bar's room above the page, so the strip sits at the page's
        // top, right under the bar, and covers what is left of the favourites.
        int[] page = new int[2];
        int[] strip = new int[2];
        int[] favorites = new int[2];
        View container = main.findViewById(R.id.favorites_container);
        container.getLocationInWindow(favorites);
        ((View) container.getParent()).getLocationInWindow(page);
        View tabs = (View) main.findViewById(R.id.news_channel_tab).getParent();
        tabs.getLocationInWindow(strip);
        assertEquals(page[1], strip[1]);
        assertTrue(favorites[1] + container.getHeight() <= strip[1] + tabs.getHeight());
    }

    @Test
    public void theNewsShortcutOpensTheNewsInANewTabOverAPage() throws Exception {
        ActivityController<OperaMainActivity> controller = launchWithNews();
        OperaMainActivity main = controller.get();
        // Reading an article pins the news shortcut.
        ((View) NewsFlowTest.findText(main.getWindow().getDecorView(), "Local headline").getParent()).performClick();
        NewsServer.settle();
        PageLoadTest.open(main, "http://localhost/a.html");
        Intent shortcut = null;
        for (ShortcutInfo info : main.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            if (info.getShortLabel().toString().equals(main.getString(R.string.shortcut_name_newsflow))) {
                shortcut = info.getIntent();
            }
        }

        // The launcher starts the start activity, which hands the intent on to the running main one.
        Robolectric.buildActivity(OperaStartActivity.class, shortcut).setup();
        controller.newIntent(shadowOf(main.getApplication()).getNextStartedActivity());
        NewsServer.settle();

        assertEquals(2, main.getTabManager().getTabCount());
        assertTrue(UrlUtils.isNewsFlowUrl(main.getTabManager().getCurrentTab().getUrl()));
        assertTrue(main.isNewsMode());
    }
}
