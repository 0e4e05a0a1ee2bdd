package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.settings.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import android.os.Looper;

/** The text zoom dialog of the function menu: the slider previews and a cancel saves. */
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
    public void startsAtTheSavedSizeAndSavesTheNewOneOnCancel() {
        assertEquals(100, FontSizeDialogFragment.getCurrentPercent());
        FontSizeDialogFragment fragment = show();
        Dialog dialog = fragment.getDialog();
        SeekBar bar = (SeekBar) dialog.findViewById(R.id.font_size_progress_bar);
        TextView percent = (TextView) dialog.findViewById(R.id.font_size_percent);
        assertEquals("100%", percent.getText().toString());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.note_text).getVisibility());

        bar.setProgress(20);
        assertEquals("150%", percent.getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.note_text).getVisibility());

        dialog.cancel();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(150, SettingsManager.getInstance().getFontSizePercent());
        assertEquals(150, FontSizeDialogFragment.getCurrentPercent());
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
