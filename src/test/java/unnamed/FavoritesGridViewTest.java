package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.MotionEvent;
import android.view.View;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.favorites.SpeedDialTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoritesGridViewTest {
    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aLongPressedTileDraggedOntoTheLeftOfAnotherTakesItsPlace() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        FavoriteManager.getInstance().addFavorite("One", "http://localhost/one.html", null);
        FavoriteManager.getInstance().addFavorite("Two", "http://localhost/two.html", null);
        AppStart.idle();

        // A long press lifts the tile onto the drag layer, which then takes the finger's moves.
        View two = SpeedDialTest.tile(main, "Two");
        touch(two, MotionEvent.ACTION_DOWN, 1, 1);
        two.performLongClick();
        AppStart.idle();
        DragLayer layer = main.findViewById(R.id.drag_area);
        View one = SpeedDialTest.tile(main, "One");
        int[] a = new int[2];
        int[] b = new int[2];
        layer.getLocationInWindow(a);
        one.getLocationInWindow(b);
        // The left fifth of the other tile; resting there moves the dragged tile before it.
        float x = b[0] - a[0] + one.getWidth() / 10f;
        float y = b[1] - a[1] + one.getHeight() / 2f;
        touch(layer, MotionEvent.ACTION_MOVE, x, y);
        AppStart.idle();
        touch(layer, MotionEvent.ACTION_UP, x, y);
        AppStart.idle();

        assertNull(layer.getDragView());
        FavoriteFolder root = FavoriteManager.getInstance().getRootFolder();
        assertEquals("Two", root.getChild(0).getTitle());
        assertEquals("One", root.getChild(1).getTitle());
    }
}
