package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SavePageTest {
    @Test
    public void theFirstSaveAsksForTheFolderAboveTheSavedPages() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        PageLoadTest.open(main, "http://localhost/a.html");
        assertFalse(SettingsManager.getInstance().isFolderSelected());
        main.findViewById(R.id.bottom_navigation_bar_opera_menu_button).performClick();
        AppStart.idle();
        main.findViewById(R.id.function_menu_savedpage_button_bottom).performClick();
        AppStart.idle();

        // The folder dialog is the top view of the fragment container, over the saved pages.
        ViewGroup fragments = (ViewGroup) main.findViewById(R.id.main_fragment_container);
        assertEquals(2, fragments.getChildCount());
        assertTrue(fragments.getChildAt(1).findViewById(R.id.savedpage_config_confirm).isShown());
        main.findViewById(R.id.savedpage_config_confirm).performClick();
        AppStart.idle();
        assertNull(main.findViewById(R.id.savedpage_config_confirm));
        assertTrue(SettingsManager.getInstance().isFolderSelected());
        // The page's WebView was asked for its archive (no "save failed" toast; the engine writes
        // it), and the saved pages stay.
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(main.findViewById(R.id.savedpage_empty_view).isShown());
    }
}
