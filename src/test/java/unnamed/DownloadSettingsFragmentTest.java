package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;
import com.opera.android.OperaStartActivityTest;
import com.opera.android.downloads.PCSDownloadManager$PCSOauthLoginCallback;
import com.opera.android.downloads.PCSOauthLoginDialog;
import com.opera.android.downloads.ShowPCSOauthLoginEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.settings.StatusButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadSettingsFragmentTest {
    @After
    public void tearDown() {
        // The end of the app's process: the main activity's subscribers leave the bus.
        EventDispatcher.clear(EventDispatcher.Group.Main);
    }

    private static <T> T shown(OperaMainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** Opens the settings, scrolls to their advanced rows and taps Downloads settings: its view. */
    private static View openDownloadSettings(OperaMainActivity main) {
        AppStart.openSettings(main);
        ((android.widget.ListView) main.findViewById(R.id.settings_content)).setSelection(1); // scrolled to the advanced rows
        AppStart.idle();
        main.findViewById(R.id.settings_downloads_settings).performClick();
        AppStart.idle();
        return shown(main, DownloadSettingsFragment.class).getView();
    }

    @Test
    public void theSettingsRowOpensTheDownloadSettingsWhichChangeWifiOnlyAndTheFolder() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        View view = openDownloadSettings(main);

        boolean wifiOnly = SettingsManager.getInstance().getBoolean("download_wifi_only");
        View toggle = view.findViewById(R.id.settings_download_wifi_only).findViewById(R.id.toggle);
        OperaStartActivityTest.assertShown(toggle);
        toggle.performClick();
        assertEquals(!wifiOnly, SettingsManager.getInstance().getBoolean("download_wifi_only"));

        File folder = RuntimeEnvironment.getApplication().getExternalFilesDir("picked");
        SettingsManager.getInstance().setDownloadPath(folder.getParent());
        view.findViewById(R.id.settings_download_dir).performClick();
        AppStart.idle();
        FolderBrowserDialog2 picker = shown(main, FolderBrowserDialog2.class);
        android.widget.ListView folders = (android.widget.ListView) picker.getView().findViewById(R.id.folder_list_view);
        OperaStartActivityTest.assertShown(folders.getChildAt(0));
        folders.performItemClick(folders.getChildAt(0), 0, 0);
        OperaStartActivityTest.assertShown(picker.getView().findViewById(R.id.folder_browser_select_folder));
        picker.getView().findViewById(R.id.folder_browser_select_folder).performClick();
        AppStart.idle();
        assertEquals(folder.getPath(), SettingsManager.getInstance().getDownloadPath());
        assertEquals(folder.getPath(), ((StatusButton) view.findViewById(R.id.settings_download_dir)).getStatus());
    }

    @Test
    public void theBackButtonReturnsToTheSettings() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        View back = openDownloadSettings(main).findViewById(R.id.back);
        OperaStartActivityTest.assertShown(back);
        back.performClick();
        AppStart.idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof DownloadSettingsFragment);
        }
        OperaStartActivityTest.assertShown(main.findViewById(R.id.settings_downloads_settings));
    }

    @Test
    public void theCloudSignInPageHandsTheCodeOnOnceWhenTheRedirectIsSeenTwice() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        final List<String> codes = new ArrayList<String>();
        EventDispatcher.post(new ShowPCSOauthLoginEvent(new PCSDownloadManager$PCSOauthLoginCallback() {
            @Override
            public void onResult(String authCode, boolean showError) {
                codes.add(authCode);
            }
        }));
        AppStart.idle();
        WebView page = (WebView) shown(main, PCSOauthLoginDialog.class).getView().findViewById(R.id.login_webview);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The renderer reports the redirect to the sign-in's return address as a navigation, then as a page start.
        String redirect = "http://www.vendor.example/?code=abc";
        client.shouldOverrideUrlLoading(page, redirect);
        client.onPageStarted(page, redirect, null);
        AppStart.idle();
        assertEquals(Arrays.asList("abc"), codes);
    }
}
