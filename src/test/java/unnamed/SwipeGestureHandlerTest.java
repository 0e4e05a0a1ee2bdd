package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwipeGestureHandlerTest {
    private static void touch(WebView view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, 200, 0));
    }

    private static void swipe(WebView view, float from, float to) {
        touch(view, MotionEvent.ACTION_DOWN, from);
        touch(view, MotionEvent.ACTION_MOVE, from + (to - from) / 3);
        touch(view, MotionEvent.ACTION_MOVE, to);
        touch(view, MotionEvent.ACTION_UP, to);
        AppStart.idle();
    }

    @Test
    public void aSwipeGoesBackOnlyWithTheSettingOn() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        Tab tab = main.getTabManager().getCurrentTab();
        WebView view = PageLoadTest.open(main, "http://localhost/a.html");

        SettingsManager.getInstance().setBoolean("gesture_navigation", false);
        swipe(view, 20, 200);
        assertEquals("http://localhost/a.html", tab.getUrl());

        SettingsManager.getInstance().setBoolean("gesture_navigation", true);
        swipe(view, 20, 200);
        assertTrue(tab.getUrl().startsWith("operaui://startpage"));
    }
}
