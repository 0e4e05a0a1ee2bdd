package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.settings.SettingsManager;
import com.opera.android.settings.StatusButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The settings' text size row opens the text zoom dialog and shows the size chosen there. */
@RunWith(RobolectricTestRunner.class)
public class FontSizeSettingTest {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theRowShowsTheSizeChosenInItsDialog() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        AppStart.openSettings(main);
        StatusButton row = (StatusButton) main.findViewById(R.id.settings_font_size_adjust);
        assertEquals("100%", row.getStatus());
        row.performClick();
        AppStart.idle();
        Dialog dialog = ((FontSizeDialogFragment) main.getFragmentManager()
                .findFragmentByTag("font_size_adjust_dialog_tag")).getDialog();
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.note_text).getVisibility());
        // A finger takes the thumb (at 100%) along the bar to the middle of the dialog.
        SeekBar bar = (SeekBar) dialog.findViewById(R.id.font_size_progress_bar);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        View window = dialog.getWindow().getDecorView();
        float track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x = at[0] + bar.getPaddingLeft() + track * bar.getProgress() / bar.getMax();
        for (int step = 0; step <= 4; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(0, 0, action,
                    x + (window.getWidth() / 2f - x) * step / 4, at[1] + bar.getHeight() / 2f, 0);
            window.dispatchTouchEvent(event);
            event.recycle();
        }
        // The slider previews the size and shows the note before anything is saved.
        assertEquals("125%", ((TextView) dialog.findViewById(R.id.font_size_percent)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.note_text).getVisibility());
        dialog.cancel();
        AppStart.idle();
        assertEquals(125, SettingsManager.getInstance().getFontSizePercent());
        assertEquals("125%", ((StatusButton) main.findViewById(R.id.settings_font_size_adjust)).getStatus());
    }
}
