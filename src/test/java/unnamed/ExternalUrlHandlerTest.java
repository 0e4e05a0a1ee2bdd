package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.custom_views.OperaDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExternalUrlHandlerTest {
    /** An app on the device that takes the intent. */
    private static void install(OperaMainActivity main, Intent intent) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example." + intent.getScheme();
        app.activityInfo.name = "Main";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    @Test
    public void aPageLinkToAnotherAppsProtocolAsksAndOpensThatApp() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        WebView view = PageLoadTest.open(main, "http://localhost/contact.html");
        WebViewClient client = shadowOf(view).getWebViewClient();
        install(main, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:5551234")).addCategory(Intent.CATEGORY_BROWSABLE));
        install(main, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:ann@localhost")));

        assertFalse(client.shouldOverrideUrlLoading(view, "http://localhost/next.html"));
        shadowOf(main).clearNextStartedActivities();
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:5551234"));
        AppStart.idle();
        ((OperaDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals("tel:5551234", started.getDataString());

        shadowOf(main).clearNextStartedActivities();
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:ann@localhost"));
        AppStart.idle();
        started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, started.getAction());
        assertEquals("mailto:ann@localhost", started.getDataString());
    }

    @Test
    public void aWtaiCallLinkWithOnlyEmptyParametersIsTakenWithoutACrash() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        WebView view = PageLoadTest.open(main, "http://localhost/contact.html");
        WebViewClient client = shadowOf(view).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(view, "wtai://wp/mc;;"));
    }
}
