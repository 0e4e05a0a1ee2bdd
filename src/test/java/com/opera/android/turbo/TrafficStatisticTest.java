package com.opera.android.turbo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;
import com.opera.android.browser.webview.WebViewProxyManager;
import com.opera.android.compressionstats.TrafficTopListView;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.StringUtils;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrafficStatisticTest {
    /** Each test's activity stays: its subscribers would also take the next test's events. */
    @After
    public void tearDown() {
        EventDispatcher.clear(EventDispatcher.Group.Main);
    }

    /** The turbo service (native, not shipped) reports a page's traffic over the callback it was handed. */
    private static void report(String url, long compressed, long original) throws Exception {
        Field field = WebViewProxyManager.class.getDeclaredField("turboProxy");
        field.setAccessible(true);
        Parcel data = Parcel.obtain();
        data.writeString(url);
        data.writeLong(compressed);
        data.writeLong(original);
        data.setDataPosition(0);
        ((TurboProxy) field.get(null)).callback.transact(8, data, null, 0);
        AppStart.idle();
    }

    @Test
    public void theFunctionMenusDataTrafficShowsTheSavingsBySiteAndClearsTheSites() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        report("http://news.example/a", 2000, 5000);
        report("http://tiny.example/", 900, 3000); // under 1 KB compressed: counted, but no site of its own

        AppStart.openMenu(main);
        main.findViewById(R.id.function_menu_data_traffic_button).performClick();
        AppStart.idle();
        assertEquals(StringUtils.formatBytes(5100), ((TextView) main.findViewById(R.id.total_summary)).getText().toString());
        TrafficTopListView sites = (TrafficTopListView) main.findViewById(R.id.traffic_top_10);
        assertEquals(1, sites.getItemCount());

        assertTrue(main.findViewById(R.id.clear_all_stats).isShown() && main.findViewById(R.id.clear_all_stats).getWidth() > 0 && main.findViewById(R.id.clear_all_stats).getHeight() > 0);
        main.findViewById(R.id.clear_all_stats).performClick();
        AppStart.idle();
        View ok = ShadowDialog.getLatestDialog().findViewById(R.id.opera_dialog_button_positive);
        assertTrue(ok.isShown() && ok.getWidth() > 0 && ok.getHeight() > 0);
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.opera_dialog_button_neutral).isShown());
        ok.performClick();
        AppStart.idle();
        assertEquals(0, sites.getItemCount());
        assertTrue(main.findViewById(R.id.no_data).isShown());
    }

    @Test
    public void anImageQualityLeftBetweenSnapPointsIsSavedAsShown() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        AppStart.openMenu(main);
        main.findViewById(R.id.function_menu_data_traffic_button).performClick();
        AppStart.idle();
        main.findViewById(R.id.settings_image_quality).performClick();
        AppStart.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar slider = (SeekBar) dialog.findViewById(R.id.slider);
        // D-pad steps from MEDIUM's 50 to 70, in HIGH's range: only a drag snaps the slider.
        for (int i = 0; i < 20 && slider.getProgress() < 70; i++) {
            slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        dialog.findViewById(R.id.opera_dialog_button_positive).performClick();
        AppStart.idle();
        assertEquals(SettingsManager.ImageMode.HIGH, SettingsManager.getInstance().getImageMode());
    }
}
