package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

    /** Long-presses the tile, drags it to the given fraction across the other tile, rests there and lets go. */
    private static DragLayer drag(OperaMainActivity main, String title, String onto, float across) {
        View from = SpeedDialTest.tile(main, title);
        touch(from, MotionEvent.ACTION_DOWN, 1, 1);
        from.performLongClick();
        AppStart.idle();
        // While the drag runs, the drag layer takes the finger's moves and the tile gets a cancel,
        // as a window hands it on (else the tile's press stays open into the next drag).
        touch(from, MotionEvent.ACTION_CANCEL, 1, 1);
        DragLayer layer = main.findViewById(R.id.drag_area);
        View target = SpeedDialTest.tile(main, onto);
        int[] a = new int[2];
        int[] b = new int[2];
        layer.getLocationInWindow(a);
        target.getLocationInWindow(b);
        float x = b[0] - a[0] + target.getWidth() * across;
        float y = b[1] - a[1] + target.getHeight() / 2f;
        touch(layer, MotionEvent.ACTION_MOVE, x, y);
        AppStart.idle();
        touch(layer, MotionEvent.ACTION_UP, x, y);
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
