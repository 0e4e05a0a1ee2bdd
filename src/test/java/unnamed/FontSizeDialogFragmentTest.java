package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.opera.android.settings.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import android.os.Looper;

/** The text zoom dialog: a cancel without a move keeps the setting. */
@RunWith(RobolectricTestRunner.class)
public class FontSizeDialogFragmentTest {
    private Activity activity;

    @Before
    public void setUp() {
        SettingsManager.getInstance().init(RuntimeEnvironment.getApplication());
        activity = Robolectric.setupActivity(Activity.class);
    }

    private FontSizeDialogFragment show() {
        FontSizeDialogFragment dialog = new FontSizeDialogFragment();
        dialog.show(activity.getFragmentManager(), "font_size_adjust_dialog_tag");
        activity.getFragmentManager().executePendingTransactions();
        return dialog;
    }

    @Test
    public void cancelWithoutAMoveKeepsTheSetting() {
        SettingsManager.getInstance().setFontSizePercent(120);
        FontSizeDialogFragment fragment = show();
        fragment.getDialog().cancel();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(120, SettingsManager.getInstance().getFontSizePercent());
    }
}
