package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.StartRunner;
import com.opera.android.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The function menu's text size (the control centre's A+/A-): the size is saved and the pages show their text at it. */
@RunWith(RobolectricTestRunner.class)
public class TextSizeTest {
    /** Opens the control centre from the function menu's font button. */
    public static Dialog openControlCenter(OperaMainActivity main) {
        AppStart.openMenu(main);
        main.findViewById(R.id.menu_items).findViewById(R.id.function_menu_font_button).performClick();
        AppStart.idle();
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("control_center")).getDialog();
    }

    @Test
    public void theChosenTextSizeIsSavedAndPagesOpenAtIt() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        Dialog dialog = openControlCenter(main);
        assertFalse(dialog.findViewById(R.id.zoom_in).isEnabled()); // the start page has no text size
        dialog.cancel();
        AppStart.idle();

        android.webkit.WebView page = PageLoadTest.open(main, "http://localhost/a.html");
        assertEquals(100, page.getSettings().getTextZoom());
        dialog = openControlCenter(main);
        StartRunner.touchable(dialog.findViewById(R.id.zoom_in), "A+").performClick(); // A+ and A- show in the dialog
        StartRunner.touchable(dialog.findViewById(R.id.zoom_in), "A+").performClick();
        StartRunner.touchable(dialog.findViewById(R.id.zoom_out), "A-").performClick();
        assertEquals("120%", ((TextView) dialog.findViewById(R.id.current_text_size)).getText().toString());
        assertEquals(120, SettingsManager.getInstance().getFontSizePercent());
        assertEquals(120, page.getSettings().getTextZoom());
        dialog.cancel();
        AppStart.idle();

        assertEquals(120, PageLoadTest.open(main, "http://localhost/b.html").getSettings().getTextZoom());
    }

    @Test
    public void zoomOutStopsAtTheSmallestTextSize() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        android.webkit.WebView page = PageLoadTest.open(main, "http://localhost/a.html");
        Dialog dialog = openControlCenter(main);
        for (int i = 0; i < 6; i++) {
            StartRunner.touchable(dialog.findViewById(R.id.zoom_out), "A-").performClick();
        }
        assertEquals("50%", ((TextView) dialog.findViewById(R.id.current_text_size)).getText().toString());
        assertEquals(50, SettingsManager.getInstance().getFontSizePercent());
        assertEquals(50, page.getSettings().getTextZoom());
    }
}
