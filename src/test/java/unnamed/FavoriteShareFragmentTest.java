package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.GridView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoriteShareFragmentTest {
    @After
    public void tearDown() {
        // The end of the app's process: the main activity's subscribers leave the bus.
        EventDispatcher.clear(EventDispatcher.Group.Main);
    }

    static FavoriteShareFragment shown(OperaMainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FavoriteShareFragment && f.isVisible()) {
                return (FavoriteShareFragment) f;
            }
        }
        return null;
    }

    @Test
    public void theShareButtonShowsTheShareGridAndDoneClosesIt() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        PageLoadTest.open(main, "http://localhost/share.html");
        AppStart.openMenu(main);
        main.findViewById(R.id.function_menu_share_button).performClick();
        AppStart.idle();

        FavoriteShareFragment share = shown(main);
        GridView grid = (GridView) share.getView().findViewById(R.id.fav_list);
        assertTrue(grid.getAdapter().getCount() > 0);
        assertTrue(grid.isShown() && grid.getWidth() > 0 && grid.getHeight() > 0);
        assertTrue(share.getView().findViewById(R.id.done_container).isShown() && share.getView().findViewById(R.id.done_container).getWidth() > 0 && share.getView().findViewById(R.id.done_container).getHeight() > 0);
        share.getView().findViewById(R.id.done_container).performClick();
        AppStart.idle();
        assertEquals(null, shown(main));
    }
}
