package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.opera.android.nightmode.NightModeLinearLayout;
import com.opera.android.nightmode.NightModeTextView;
import com.opera.android.settings.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NightModeHelperTest {

    private static boolean hasNightState(android.view.View view) {
        for (int state : view.getDrawableState()) {
            if (state == com.tencent.mtt.R.attr.night_mode) {
                return true;
            }
        }
        return false;
    }

    @Before
    public void setUp() {
        SettingsManager.getInstance().init(RuntimeEnvironment.getApplication());
        SettingsManager.getInstance().setNightMode(false);
    }

    @Test
    public void applyNightModeReachesNestedViewsAndTurnsBackOff() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        NightModeLinearLayout group = new NightModeLinearLayout(activity);
        NightModeTextView text = new NightModeTextView(activity);
        group.addView(text);
        root.addView(group);
        activity.setContentView(root);
        assertFalse(hasNightState(text));

        NightModeHelper.applyNightMode(root, true);
        assertTrue(hasNightState(text));
        assertTrue(hasNightState(group));

        NightModeHelper.applyNightMode(root, false);
        assertFalse(hasNightState(text));
    }

    @Test
    public void attachedViewTakesTheStoredSetting() {
        SettingsManager.getInstance().setNightMode(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NightModeTextView text = new NightModeTextView(activity);
        activity.setContentView(text);
        assertTrue(hasNightState(text));
    }
}
