package com.opera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.opera.android.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void agreeingOpensTheMainScreenAndIsRemembered() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        assertTrue(SettingsManager.getInstance().getBoolean("eula_accepted"));
        assertNotNull(main.findViewById(com.drarino.browser.R.id.action_bar));
        assertEquals(android.view.View.VISIBLE, main.getWindow().getDecorView().getVisibility());
    }

    /** A start run's click is a finger's: on a view that shows, with a size, inside its window. */
    @Test
    public void theRunnerRefusesAViewThatAFingerCannotTouch() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        ViewGroup content = main.findViewById(android.R.id.content);
        View bare = new View(main);
        content.addView(bare, new FrameLayout.LayoutParams(0, 0));
        View below = new View(main); // a size, but under the window's bottom edge
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(40, 40);
        params.topMargin = main.getWindow().getDecorView().getHeight() + 10;
        content.addView(below, params);
        AppStart.idle();
        for (View view : new View[] {bare, below}) {
            try {
                StartRunner.touchable(view, "click:x");
                fail();
            } catch (IllegalStateException e) {
                assertEquals("click:x: not shown", e.getMessage());
            }
        }
        View me = main.findViewById(com.drarino.browser.R.id.bottom_navigation_bar_usercenter);
        assertSame(me, StartRunner.touchable(me, "click:bottom_navigation_bar_usercenter"));
    }

    /** A start run's swipe:left@menu_items moves across the function menu to its second page, as a finger does. */
    @Test
    public void theRunnersSwipeReachesTheMenusSecondPage() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        AppStart.openMenu(main);
        ViewPager pager = main.findViewById(com.drarino.browser.R.id.menu_items);
        assertEquals(0, pager.getCurrentItem());
        StartRunner.swipe(pager, false);
        AppStart.idle();
        assertEquals(1, pager.getCurrentItem());
    }
}
