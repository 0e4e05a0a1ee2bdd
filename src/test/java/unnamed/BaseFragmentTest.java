package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.FrameLayout;

import com.drarino.browser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {

    @Test
    public void handleBackTakesOnlyThisPageOff() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout main = new FrameLayout(activity);
        main.setId(R.id.main_fragment_container);
        activity.setContentView(main);
        FragmentManager manager = activity.getSupportFragmentManager();

        Fragment below = new Fragment();
        manager.beginTransaction().add(R.id.main_fragment_container, below).addToBackStack(null).commit();
        BaseFragment page = new BaseFragment();
        manager.beginTransaction().add(R.id.main_fragment_container, page).addToBackStack(null).commit();
        manager.executePendingTransactions();

        page.handleBack();
        assertFalse(page.isAdded());
        assertTrue(below.isAdded());

        page.handleBack();
        assertTrue(below.isAdded());
        assertEquals(1, manager.getBackStackEntryCount());
    }
}
