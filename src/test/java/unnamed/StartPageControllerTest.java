package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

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

    @Test
    public void eachStepOfASmoothScrollIsReportedOnce() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ObservableHorizontalScrollView page = new ObservableHorizontalScrollView(activity);
        View content = new View(activity);
        content.setMinimumWidth(2000);
        page.addView(content);
        activity.setContentView(page, new FrameLayout.LayoutParams(500, 500));
        page.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 500, 500);
        final List<Integer> heard = new ArrayList<Integer>();
        page.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int x, int y, int oldX, int oldY) {
                heard.add(y);
            }
        });
        page.smoothScrollToX(300, 0, 1000);
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        page.computeScroll();
        assertEquals("[75]", heard.toString());
    }
}
