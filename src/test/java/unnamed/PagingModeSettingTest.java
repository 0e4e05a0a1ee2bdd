package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.ListView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The settings' page-turning row: its dialog writes the page-turning settings the main screen reads. */
@RunWith(RobolectricTestRunner.class)
public class PagingModeSettingTest {
    @Test
    public void theDialogTurnsOnTheVolumeKeysForPages() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        AppStart.openSettings(main);
        ((ListView) main.findViewById(R.id.settings_content)).setSelection(1); // the advanced rows
        AppStart.idle();
        main.findViewById(R.id.settings_paging_mode_settings).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.paging_mode_volume_key).performClick();
        dialog.findViewById(R.id.opera_dialog_button_positive).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(SettingsManager.getInstance().isPagingModeVolumeKeyEnabled());
        assertFalse(SettingsManager.getInstance().isPagingModeButtonEnabled());

        PageLoadTest.open(main, "http://localhost/a.html");
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(main.onKeyDown(down.getKeyCode(), down)); // the page takes the volume key
    }
}
