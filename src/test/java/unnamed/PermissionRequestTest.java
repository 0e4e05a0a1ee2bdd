package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.custom_views.OperaDialog;
import com.opera.android.settings.SettingsManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {
    private final List<String> answers = new ArrayList<String>();

    /** Like the engine's callback, only the first answer to a request counts. */
    private GeolocationPermissions.Callback request() {
        final int index = answers.size();
        answers.add("?");
        return (origin, allow, retain) -> {
            if ("?".equals(answers.get(index))) {
                answers.set(index, origin + "=" + allow);
            }
        };
    }

    @Test
    public void aPageAsksForTheLocationAndARememberedAnswerIsGivenWithoutAsking() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        WebView view = PageLoadTest.open(main, "http://localhost/map.html");
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();

        chrome.onGeolocationPermissionsShowPrompt("http://localhost", request());
        AppStart.idle();
        OperaDialog dialog = (OperaDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((CheckBox) dialog.findViewById(R.id.permission_dialog_remember_choice)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        chrome.onGeolocationPermissionsShowPrompt("http://localhost", request());
        AppStart.idle();
        assertEquals(dialog, ShadowDialog.getLatestDialog());

        // With the location setting off, a page is refused without a dialog.
        SettingsManager.getInstance().setBoolean("geolocation", false);
        chrome.onGeolocationPermissionsShowPrompt("http://other.localhost", request());
        AppStart.idle();
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        // A camera request is asked for as user media; denied, the page hears no.
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() {
                return Uri.parse("http://localhost/");
            }

            public String[] getResources() {
                return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
            }

            // Like the engine's request, a second answer is refused.
            public void grant(String[] resources) {
                answers.add("camera=true");
            }

            public void deny() {
                if (answers.contains("camera=false")) {
                    throw new IllegalStateException("answered twice");
                }
                answers.add("camera=false");
            }
        });
        AppStart.idle();
        OperaDialog camera = (OperaDialog) ShadowDialog.getLatestDialog();
        assertTrue(camera != dialog && camera.isShowing());
        camera.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.idle();
        assertEquals("[http://localhost=true, http://localhost=true, http://other.localhost=false, camera=false]",
                answers.toString());
    }
}
