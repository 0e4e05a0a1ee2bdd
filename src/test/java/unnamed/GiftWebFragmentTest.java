package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.OperaStartActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gift site's sign-in panel, which a signed-out sync request (bookmarks' sync button, sync settings) opens. */
@RunWith(RobolectricTestRunner.class)
public class GiftWebFragmentTest {
    @Test
    public void signedOutBookmarkSyncOpensTheGiftSiteLoginPanel() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        main.findViewById(R.id.bottom_navigation_bar_opera_menu_button_in_main_ui).performClick();
        AppStart.idle();
        main.findViewById(R.id.function_menu_bookmark_button).performClick();
        AppStart.idle();
        OperaStartActivityTest.assertShown(main.findViewById(R.id.sync_button));
        main.findViewById(R.id.sync_button).performClick();
        AppStart.idle();

        GiftWebFragment panel = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            panel = f instanceof GiftWebFragment ? (GiftWebFragment) f : panel;
        }
        assertNotNull(panel);
        assertEquals("https://gift.vendor.example/v2/login", shadowOf(panel.getWebView()).getLastLoadedUrl());
        assertFalse(UserManager.getInstance().isLoggedIn());
    }
}
