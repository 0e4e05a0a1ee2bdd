package com.opera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.drarino.browser.R;
import com.opera.android.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ReloadEvent;
import unnamed.Subscribe;

@RunWith(RobolectricTestRunner.class)
public class OperaFunctionMenuTest {
    private OperaMainActivity main;
    private int reloads;

    @Subscribe
    public void onReload(ReloadEvent event) {
        reloads++;
    }

    /** Opens the menu from the bottom bar's menu button, clicks the item, and names what is on top. */
    private String click(int item) {
        AppStart.openMenu(main);
        View menu = main.findViewById(R.id.menu_items);
        assertTrue(menu.isShown());
        menu.findViewById(item).performClick();
        AppStart.idle();
        assertFalse(menu.isShown());
        android.support.v4.app.Fragment top = main.getSupportFragmentManager()
                .findFragmentById(R.id.main_fragment_container);
        if (top == null) {
            top = main.getSupportFragmentManager().findFragmentById(R.id.top_fragment_container);
        }
        return top == null ? null : top.getClass().getSimpleName();
    }

    static void back(OperaMainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppStart.idle();
    }

    @Test
    public void everyItemReachesItsJob() throws Exception {
        main = AppStart.launch().get();
        EventDispatcher.register(this);
        SettingsManager settings = SettingsManager.getInstance();

        assertEquals("BookmarkHistoryFragment", click(R.id.function_menu_bookmark_button));
        back(main);
        assertEquals("DownloadsFragment", click(R.id.function_menu_downloads_button));
        back(main);
        assertEquals("BookmarkHistoryFragment", click(R.id.function_menu_savedpage_button_bottom));
        back(main);
        assertEquals("SettingsFragment2", click(R.id.function_menu_settings_button));
        back(main);
        assertEquals(null, click(R.id.function_menu_reload_button));
        assertEquals(1, reloads);
        assertEquals("FavoriteShareFragment", click(R.id.function_menu_share_button));
        back(main);

        click(R.id.function_menu_night_button);
        click(R.id.function_menu_private_button);
        click(R.id.function_menu_image_button);
        assertTrue(settings.isNightMode());
        assertTrue(settings.isPrivateMode());
        assertEquals(SettingsManager.ImageMode.NO_IMAGES, settings.getImageMode());

        click(R.id.function_menu_font_button);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("control_center").isAdded());
        click(R.id.function_menu_brightness_button);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("brightness_dialog").isAdded());

        click(R.id.function_menu_find_button_top);
        assertTrue(main.findViewById(R.id.find_field).isShown());

        click(R.id.function_menu_exit_button);
        assertTrue(main.isFinishing());
    }
}
