package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.drarino.browser.R;
import com.opera.android.settings.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The settings' choice dialog, as the screen rotation setting uses it to lock the orientation. */
@RunWith(RobolectricTestRunner.class)
public class ChoiceDialogFragmentTest {
    private FragmentActivity activity;

    @Before
    public void setUp() {
        SettingsManager.getInstance().init(RuntimeEnvironment.getApplication());
        activity = Robolectric.setupActivity(FragmentActivity.class);
    }

    private Dialog show(String key) {
        ChoiceDialogFragment fragment = ChoiceDialogFragment.newInstance("Screen rotation", key);
        fragment.show(activity.getSupportFragmentManager(), "choice");
        activity.getSupportFragmentManager().executePendingTransactions();
        return fragment.getDialog();
    }

    @Test
    public void aClickedChoiceIsStoredWhenTheDialogCloses() {
        assertEquals(SettingsManager.ScreenRotation.SCREEN_ROTATION_FOLLOW_SYSTEM,
                SettingsManager.getInstance().getScreenRotation());
        Dialog dialog = show("screen_rotation");
        RadioGroup group = (RadioGroup) dialog.findViewById(R.id.settings_radio_group);
        assertEquals(2, group.getChildCount());
        assertTrue(((RadioButton) group.getChildAt(0)).isChecked());
        assertEquals(activity.getString(R.string.settings_screen_rotation_force_portrait),
                ((RadioButton) group.getChildAt(1)).getText().toString());

        group.getChildAt(1).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(SettingsManager.ScreenRotation.SCREEN_ROTATION_FORCE_PORTRAIT,
                SettingsManager.getInstance().getScreenRotation());
    }
}
