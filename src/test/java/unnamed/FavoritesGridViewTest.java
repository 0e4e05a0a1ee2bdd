package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.favorites.SpeedDialTest;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoritesGridViewTest {
    /** A finger's event at the window's point, handed to the window as drawn, as the screen hands it on. */
    private static void touch(OperaMainActivity main, int action, float[] at) {
        View decor = main.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0], at[1], 0);
        decor.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The window's point at the fraction across the tile and half down it. */
    private static float[] at(View tile, float across) {
        int[] b = new int[2];
        tile.getLocationInWindow(b);
        return new float[] {b[0] + tile.getWidth() * across, b[1] + tile.getHeight() / 2f};
    }

    /** Runs the main looper's clock on by the given time. */
    private static void hold(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Holds a finger on the tile until its drag starts, moves it to the fraction across the other
     * tile (the drag layer takes the moves, and the tile gets its cancel), rests there past the
     * hover time and lifts it.
     */
    private static DragLayer drag(OperaMainActivity main, String title, String onto, float across) {
        DragLayer layer = main.findViewById(R.id.drag_area);
        int press = main.getResources().getInteger(R.integer.favorites_anim_duration);
        float[] from = at(SpeedDialTest.tile(main, title), 0.5f);
        touch(main, MotionEvent.ACTION_DOWN, from);
        // The finger stays until the tile lifts: the long press (in the edit mode, the drag check)
        // and the press's scaling run on the looper's clock, however far a background retry's
        // sleep has moved it on in between.
        hold(ViewConfiguration.getLongPressTimeout() + press);
        for (int i = 0; i < 50 && layer.getDragView() == null; i++) {
            hold(100);
        }
        assertEquals(title, ((BaseGridItem) layer.getDragView()).getTitle());
        touch(main, MotionEvent.ACTION_MOVE, from);
        float[] to = at(SpeedDialTest.tile(main, onto), across);
        touch(main, MotionEvent.ACTION_MOVE, to);
        hold(main.getResources().getInteger(R.integer.grid_item_hover_timeout) + press + 100);
        touch(main, MotionEvent.ACTION_UP, to);
        AppStart.idle();
        return layer;
    }

    @Test
    public void aDraggedTileTakesTheLeftNeighboursPlaceAndDroppedOnATileMakesAFolderOfBoth() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        FavoriteManager.getInstance().addFavorite("One", "http://localhost/one.html", null);
        FavoriteManager.getInstance().addFavorite("Two", "http://localhost/two.html", null);
        AppStart.idle();
        FavoriteFolder root = FavoriteManager.getInstance().getRootFolder();
        // Resting on the other tile's left fifth moves the dragged tile before it.
        assertNull(drag(main, "Two", "One", 0.1f).getDragView());
        assertEquals("Two", root.getChild(0).getTitle());
        assertEquals("One", root.getChild(1).getTitle());

        // Resting on its middle and letting go there puts both in a new folder.
        drag(main, "One", "Two", 0.5f);
        BaseGridItem folder = root.getChild(0);
        assertTrue(folder.isPinned());
        assertEquals(main.getString(R.string.favorite_new_folder), folder.getTitle());
        assertEquals(2, ((FavoriteFolder) folder).isRecentlyClicked());

        // A tap outside the grid (on the dimmed action bar) leaves the edit mode with one add tile.
        View outside = main.findViewById(R.id.action_bar_dimmer);
        assertTrue(outside.isShown() && outside.getHeight() > 0);
        outside.performClick();
        AppStart.idle();
        assertEquals(2, root.isRecentlyClicked());
        assertTrue(root.getChild(1) instanceof FavoriteAddItem);
    }
}
