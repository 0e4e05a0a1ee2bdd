package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextSelectionTest {
    private static boolean selecting(GestureWebView view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        return view.isInTextSelection();
    }

    @Test
    public void theSelectionBarOfALongPressOnTextKeepsThePageSelectingUntilItCloses() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        GestureWebView view = (GestureWebView) PageLoadTest.open(main, "http://localhost/a.html");
        // Robolectric's WebView selects nothing: the engine's floating selection bar (its copy item is the
        // engine's own) is started on the page as the engine does for a long press on text.
        ActionMode mode = view.startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode m, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode m, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode m, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode m) { }
        }, ActionMode.TYPE_FLOATING);
        assertTrue(selecting(view));
        mode.finish();
        assertFalse(selecting(view));
    }
}
