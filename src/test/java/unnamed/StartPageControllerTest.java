package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartPageControllerTest {
    @After
    public void tearDown() {
        // The end of the app's process: the main activity's subscribers leave the bus.
        EventDispatcher.clear(EventDispatcher.Group.Main);
    }

    @Test
    public void theStartShowsTheFavoritesPageOfThePager() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        Tab tab = main.getTabManager().getCurrentTab();
        StartPageController.StartPageTab page = (StartPageController.StartPageTab) tab.getNavigationState();
        assertEquals("operaui://startpage?idx=1", page.pageUrl());
        assertEquals(1, main.getStartPage().currentPageIndex());
        assertTrue(main.findViewById(R.id.startpage).isShown());
        assertTrue(page.getView().findViewById(R.id.favorites_root).isShown());
    }

    @Test
    public void anUnknownOrUnreadablePageFallsBackToTheFirst() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        StartPageController pager = main.getStartPage();
        for (String url : new String[] {"operaui://startpage?idx=9", "operaui://startpage?idx=x",
                "operaui://startpage"}) {
            StartPageController.StartPageTab page = (StartPageController.StartPageTab) pager.create(Uri.parse(url));
            assertEquals(url, 1, page.getTabId());
        }
    }

    @Test
    public void aPageNotYetLoadedLetsBackLeaveThePager() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        StartPageAdapter adapter = new StartPageAdapter(main, main.getTabManager());
        // The favorites page is still a placeholder until the startup queue runs.
        adapter.setPrimaryItem(null, 0, null);
        assertTrue(adapter.canScrollPage(false));
    }
}
