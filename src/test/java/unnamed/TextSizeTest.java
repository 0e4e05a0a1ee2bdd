package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.app.DialogFragment;
import android.view.View;
import android.widget.SeekBar;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The function menu's text size: the chosen size is saved and the pages show their text at it. */
@RunWith(RobolectricTestRunner.class)
public class TextSizeTest {
    @Test
    public void theChosenTextSizeIsSavedAndPagesOpenAtIt() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        assertEquals(100, PageLoadTest.open(main, "http://localhost/a.html").getSettings().getTextZoom());

        View menuButton = main.findViewById(R.id.bottom_navigation_bar_opera_menu_button);
        menuButton.performClick();
        AppStart.idle();
        main.findViewById(R.id.menu_items).findViewById(R.id.function_menu_font_button).performClick();
        AppStart.idle();
        Dialog dialog = ((DialogFragment) main.getFragmentManager()
                .findFragmentByTag("font_size_adjust_dialog_tag")).getDialog();
        ((SeekBar) dialog.findViewById(R.id.font_size_progress_bar)).setProgress(20);
        dialog.cancel();
        AppStart.idle();
        assertEquals(150, SettingsManager.getInstance().getFontSizePercent());

        assertEquals(150, PageLoadTest.open(main, "http://localhost/b.html").getSettings().getTextZoom());
    }
}
