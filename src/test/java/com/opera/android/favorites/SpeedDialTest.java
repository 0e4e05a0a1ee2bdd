package com.opera.android.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;
import com.opera.android.bream.Bream;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import unnamed.BaseGridItem;
import unnamed.FavoriteManager;
import unnamed.FavoritesPager;

@RunWith(RobolectricTestRunner.class)
public class SpeedDialTest {
    @After
    public void tearDown() throws Exception {
        // What the end of the app's process does: the main activity's subscribers leave the bus
        // and the tiles' last-tap time (uptime, which the next test's clock starts again) goes;
        // an edit mode left on goes too, and with it the add tile's absence from the root.
        EventDispatcher.clear(EventDispatcher.Group.Main);
        ((FavoritesPager) FavoriteManager.getInstance().getRootFolder()).appendAddItem();
        Field lastTap = BaseGridItem.class.getDeclaredField("lastClickTime");
        lastTap.setAccessible(true);
        lastTap.setLong(null, 0);
    }

    /** The start page's grid tile whose title reads the given text. */
    public static View tile(OperaMainActivity main, String title) {
        return find(main.findViewById(R.id.grid), title);
    }

    /** The tile of the given speed dial grid whose title reads the given text. */
    public static View find(View gridView, String title) {
        ViewGroup grid = (ViewGroup) gridView;
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = (TextView) grid.getChildAt(i).findViewById(R.id.title);
            if (title.equals(text.getText().toString())) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    /** The window drawn as a display shows it (a scroll settles and a tile's image decodes in drawing). */
    private static void draw(OperaMainActivity main) {
        View decor = main.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A touch at the view's middle, as the screen hands it to the window. */
    private static void touch(OperaMainActivity main, View view, int action) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        MotionEvent event = MotionEvent.obtain(0, 0, action,
                at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
        draw(main);
        main.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** A still long press, held and lifted, which starts the edit mode on a tile. */
    private static void longPress(OperaMainActivity main, View tile) {
        touch(main, tile, MotionEvent.ACTION_DOWN);
        tile.performLongClick();
        AppStart.idle();
        touch(main, tile, MotionEvent.ACTION_UP);
        AppStart.idle();
    }

    /** The image's bitmap, drawn until it is in (a tile's image decodes on the thread pool). */
    private static Bitmap decoded(OperaMainActivity main, ImageView image) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            draw(main);
            ShadowLooper.idleMainLooper();
            if (image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null) {
                return ((BitmapDrawable) image.getDrawable()).getBitmap();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no image decoded");
    }

    /** The horizontal middle of the view in the window. */
    private static int middle(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[0] + view.getWidth() / 2;
    }

    /** A tap a second after any earlier one (a tile ignores a second tap within 600 ms). */
    public static void tap(View view) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        view.performClick();
        AppStart.idle();
    }

    @Test
    public void theAddTileAddsATypedUrlThatThenOpensInTheTab() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        tap(tile(main, main.getString(R.string.favorite_plus_title)));
        main.findViewById(R.id.addByUrl).performClick();
        AppStart.idle();
        ((TextView) main.findViewById(R.id.url_input)).setText("http://127.0.0.1:8080/a.html");
        main.findViewById(R.id.action).performClick();
        AppStart.idle();

        assertNull(main.findViewById(R.id.url_input));
        // The add page closes with it, back to the start page.
        assertNull(main.findViewById(R.id.addByUrl));
        assertNotNull(FavoriteManager.getInstance().findByUrl("http://127.0.0.1:8080/a.html"));
        // The new tile wears its "new" badge (FavoriteBadgeHolder) until it is opened.
        assertNotNull(((TextView) tile(main, "127.0.0.1").findViewById(R.id.title)).getCompoundDrawables()[0]);
        tap(tile(main, "127.0.0.1"));
        // The tab is asked for the page (its loading is the browser part's).
        assertEquals("http://127.0.0.1:8080/a.html", main.getTabManager().getCurrentTab().getThumbnailUrl());
    }

    @Test
    public void theAddByUrlButtonOfAnEmptyFieldShowsCancelAndClosesThePage() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        tap(tile(main, main.getString(R.string.favorite_plus_title)));
        main.findViewById(R.id.addByUrl).performClick();
        AppStart.idle();
        TextView action = (TextView) main.findViewById(R.id.action);
        assertTrue(action.isShown() && action.getWidth() > 0 && action.getHeight() > 0);
        assertEquals(main.getString(R.string.cancel_button), action.getText().toString());

        action.performClick();
        AppStart.idle();
        assertNull(main.findViewById(R.id.url_input));
        // Only the add-by-URL page closes: the add page under it stays.
        assertTrue(main.findViewById(R.id.addByUrl).isShown());
    }

    @Test
    public void anActionTileRunsItsFunction() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        // A speed dial of the action kind, as a sync or a pushed set brings it.
        FavoriteManager.getInstance().addFavorite("Bookmarks", "action://hab", null);
        AppStart.idle();
        tap(tile(main, "Bookmarks"));
        assertNotNull(main.findViewById(R.id.bookmarkhistoryview_content));
    }

    @Test
    public void inEditModeATileIsRenamedAndAnotherDeleted() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        FavoriteManager.getInstance().addFavorite("One", "http://localhost/one.html", null);
        FavoriteManager.getInstance().addFavorite("Two", "http://localhost/two.html", null);
        AppStart.idle();

        // A still long press starts the edit mode, where every tile shows its delete button.
        longPress(main, tile(main, "One"));
        assertNull(((unnamed.DragLayer) main.findViewById(R.id.drag_area)).getDragView());
        assertTrue(tile(main, "One").isShown());
        assertEquals(View.VISIBLE, tile(main, "One").findViewById(R.id.delete_button).getVisibility());
        assertEquals(View.VISIBLE, tile(main, "Two").findViewById(R.id.delete_button).getVisibility());

        // A tap on a tile in edit mode opens its title editor.
        View two = tile(main, "Two");
        two.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        two.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        AppStart.idle();
        Dialog editor = ShadowDialog.getLatestDialog();
        ((TextView) editor.findViewById(R.id.editor_title)).setText("Renamed");
        editor.findViewById(R.id.opera_dialog_button_positive).performClick();
        AppStart.idle();
        assertNotNull(tile(main, "Renamed"));

        // One tap on its delete button deletes a tile.
        View delete = tile(main, "One").findViewById(R.id.delete_button);
        touch(main, delete, MotionEvent.ACTION_DOWN);
        touch(main, delete, MotionEvent.ACTION_UP);
        AppStart.idle();
        assertNull(tile(main, "One"));
        assertNull(FavoriteManager.getInstance().findByUrl("http://localhost/one.html"));
    }

    @Test
    public void aRenamedFavoriteStaysOnceSaved() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        com.opera.android.favorites.FavoriteManager manager = com.opera.android.favorites.FavoriteManager.getInstance();
        manager.init(main, Bream.instance);
        Favorite favorite = new BreamFavorite(Bream.instance, manager.addFavorite("Old", "http://localhost/old.html", null));
        favorite.setTitle("New");
        favorite.save();
        assertEquals("New", favorite.getTitle());
        Bream.instance.api.delete(favorite.getId());
    }

    @Test
    public void eachTileShowsItsImageAtASizeWithItsTitleCentredUnderIt() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        FavoriteManager.getInstance().addFavorite("Site", "http://localhost/site.html", null);
        AppStart.idle();
        // The site's tile (its placeholder until its icon comes) and the add tile (the plus).
        for (String title : new String[] {"Site", main.getString(R.string.favorite_plus_title)}) {
            View tile = tile(main, title);
            ImageView image = (ImageView) tile.findViewById(R.id.grid_image);
            assertTrue(title, image.isShown() && image.getWidth() >= tile.getWidth() / 4);
            Bitmap bitmap = decoded(main, image);
            assertEquals(title, image.getWidth(), bitmap.getWidth());
            assertEquals(title, image.getHeight(), bitmap.getHeight());
            assertEquals(title, middle(tile), middle(image), 1);
            assertEquals(title, middle(tile), middle(tile.findViewById(R.id.title)), 1);
        }
    }

    @Test
    public void theEditModeEndsByTheShownDoneBarOrTheBackKeyAndLeavesOnlyTheStartPagesBar() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        FavoriteManager.getInstance().addFavorite("Held", "http://localhost/held.html", null);
        AppStart.idle();
        longPress(main, tile(main, "Held"));
        AppStart.idle();
        View bar = (View) main.findViewById(R.id.bottom_navigation_bar_layout_main_ui).getParent();
        TextView done = (TextView) bar.findViewById(R.id.exit_favorite_manage_mode);
        assertTrue(done.isShown() && done.getHeight() > 0 && done.getText().length() > 0);
        touch(main, done, MotionEvent.ACTION_DOWN);
        touch(main, done, MotionEvent.ACTION_UP);
        AppStart.idle();
        assertFalse(tile(main, "Held").findViewById(R.id.delete_button).isShown());
        assertFalse(done.isShown());

        longPress(main, tile(main, "Held"));
        assertTrue(tile(main, "Held").findViewById(R.id.delete_button).isShown());
        // The back key, as the window hands it to the activity.
        KeyEvent.DispatcherState keys = new KeyEvent.DispatcherState();
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(main, keys, main);
        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(main, keys, main);
        AppStart.idle();
        assertFalse(tile(main, "Held").findViewById(R.id.delete_button).isShown());
        assertTrue(main.findViewById(R.id.bottom_navigation_bar_layout_main_ui).isShown());
        assertFalse(main.findViewById(R.id.bottom_navigation_bar_layout).isShown());
    }

    @Test
    public void theMoreTileOfTheAddPageOpensTheSpeedDialFarm() throws Exception {
        AppStart.switches("--speeddial-farm-url=http://127.0.0.1:8089/farm/");
        OperaMainActivity main = AppStart.launch().get();
        View add = tile(main, main.getString(R.string.favorite_plus_title));
        assertTrue(add.isShown() && add.getHeight() > 0);
        tap(add);
        GridView sites = (GridView) main.findViewById(R.id.fav_list);
        int more = sites.getAdapter().getCount() - 1;
        View moreTile = sites.getChildAt(more);
        assertTrue(moreTile.isShown() && moreTile.getHeight() > 0);
        sites.performItemClick(moreTile, more, 0);
        AppStart.idle();
        // The tab shows the farm, whose page comes from the server that the switch names; it takes
        // the tab's room (measured: the host's WebView takes no frame, which a renderer gives it).
        View farm = main.findViewById(R.id.sdf_webview);
        assertTrue(farm != null && farm.isShown() && farm.getMeasuredHeight() > 0);
        // The farm keeps a loaded flag under the URL of the page it loads.
        assertTrue(main.getSharedPreferences("SDFDataStore", 0).contains("http://127.0.0.1:8089/farm/"));
    }
}
