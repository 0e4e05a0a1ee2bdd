package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.OperaStartActivityTest;
import com.opera.android.settings.SettingsManager;
import com.opera.android.settings.StatusButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragment2Test {
    private static <T> T find(OperaMainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Clicks a choice row, then a finger taps the dialog's item at the given index where it is shown. */
    private static void choose(OperaMainActivity main, View row, int index) {
        row.performClick();
        AppStart.idle();
        Dialog dialog = find(main, ChoiceDialogFragment.class).getDialog();
        View item = ((RadioGroup) dialog.findViewById(R.id.settings_radio_group)).getChildAt(index);
        OperaStartActivityTest.assertShown(item);
        int[] at = new int[2];
        item.getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, at[0] + item.getWidth() / 2f, at[1] + item.getHeight() / 2f, 0);
            dialog.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
        AppStart.idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void functionMenuSettingsButtonOpensTheHubAndAChoiceRowChangesItsSetting() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        AppStart.openSettings(main);
        SettingsFragment2 settings = find(main, SettingsFragment2.class);
        assertNotNull(settings);
        OperaStartActivityTest.assertShown(settings.getView().findViewById(R.id.settings_back));
        OperaStartActivityTest.assertShown(settings.getView().findViewById(R.id.settings_user_agent));
        OperaStartActivityTest.assertStartPageCovered(main);

        StatusButton userAgent = (StatusButton) settings.getView().findViewById(R.id.settings_user_agent);
        choose(main, userAgent, 1);
        assertEquals(SettingsManager.UserAgent.values()[1], SettingsManager.getInstance().getUserAgent());
        int[] titles = SettingsManager.getInstance().getChoiceStringIds("user_agent");
        assertEquals(main.getString(titles[1]), userAgent.getStatus());
    }

    @Test
    public void showSettingsIntentOpensTheNamedSectionAndItsTogglesWriteTheirKeys() throws Exception {
        Intent intent = new Intent("com.opera.android.action.SHOW_SETTINGS");
        intent.putExtra("section_type", SettingsAdapter.SectionType.ADVANCED.ordinal());
        intent.putExtra("resource_id", R.id.settings_show_screenlock_message);
        OperaMainActivity main = AppStart.launch(intent).get();
        SettingsFragment2 settings = find(main, SettingsFragment2.class);
        ListView list = (ListView) settings.getView().findViewById(R.id.settings_content);
        View row = list.findViewById(R.id.settings_show_screenlock_message);
        assertEquals(1, list.getFirstVisiblePosition());

        assertTrue(SettingsManager.getInstance().getBoolean("show_screenlock_message"));
        OperaStartActivityTest.assertShown(row.findViewById(R.id.toggle));
        row.findViewById(R.id.toggle).performClick();
        AppStart.idle();
        assertFalse(SettingsManager.getInstance().getBoolean("show_screenlock_message"));

        choose(main, list.findViewById(R.id.settings_screen_rotation), 1);
        assertEquals(SettingsManager.ScreenRotation.values()[1], SettingsManager.getInstance().getScreenRotation());
    }

    @Test
    public void theToolbarRowReachesItsFlagAndTheAdFilterRowShowsTheSavedBlockCount() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        SettingsManager settings = SettingsManager.getInstance();
        settings.setInt("ad_filter_count", 7); // as AdFilterManager.saveBlockCount stores it
        AppStart.openSettings(main);
        ListView list = (ListView) find(main, SettingsFragment2.class).getView().findViewById(R.id.settings_content);

        // The main activity logs the placement change by this flag.
        assertTrue(settings.getBoolean("navigation_bar_at_bottom"));
        choose(main, list.findViewById(R.id.settings_navigation_bar_placement), 0);
        assertFalse(settings.getBoolean("navigation_bar_at_bottom"));

        list.setSelection(1);
        AppStart.idle();
        StatusButton adFilter = (StatusButton) list.findViewById(R.id.settings_ad_filter_settings);
        assertEquals(main.getString(R.string.ad_filter_count, 7), adFilter.getStatus());
    }
}
