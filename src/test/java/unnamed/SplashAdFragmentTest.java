package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashAdFragmentTest {
    public final List<Boolean> finished = new ArrayList<Boolean>();

    @Subscribe
    public void onSplashFinished(SplashFinishEvent event) {
        finished.add(event.finished);
    }

    @After
    public void tearDown() {
        EventDispatcher.unregister(this);
    }

    @Test
    public void withoutASplashPoolTheSplashGivesWayToTheStartPage() throws Exception {
        EventDispatcher.register(this);
        OperaMainActivity main = AppStart.launch().get();

        // The preinstalled ad config has no splash pool: the splash closes without an ad.
        assertEquals(java.util.Arrays.asList(false), finished);
        assertNull(main.getFragmentManager().findFragmentById(R.id.top_fragment_container));
    }
}
