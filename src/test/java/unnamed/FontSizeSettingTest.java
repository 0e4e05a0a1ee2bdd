package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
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

/** The settings' text size row opens the text zoom dialog and shows the size chosen there. */
@RunWith(RobolectricTestRunner.class)
public class FontSizeSettingTest {
    @Test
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
        ((SeekBar) dialog.findViewById(R.id.font_size_progress_bar)).setProgress(20);
        // The slider previews the size and shows the note before anything is saved.
        assertEquals("150%", ((TextView) dialog.findViewById(R.id.font_size_percent)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.note_text).getVisibility());
        dialog.cancel();
        AppStart.idle();
        assertEquals(150, SettingsManager.getInstance().getFontSizePercent());
        assertEquals("150%", ((StatusButton) main.findViewById(R.id.settings_font_size_adjust)).getStatus());
    }
}
