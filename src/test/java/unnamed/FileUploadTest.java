package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A page's file input opens the system picker through the tab; the page gets the picked file. */
@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {
    private Uri[] received;
    private boolean answered;

    private void choose(WebView view) {
        answered = false;
        // The WebView engine calls the chrome client when the page's <input type=file> is tapped.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                received = value;
                answered = true;
            }
        }, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        AppStart.idle();
    }

    @Test
    public void aPickedFileGoesToThePageAndACancelAnswersNone() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        WebView view = PageLoadTest.open(main, "http://localhost/upload.html");
        ShadowActivity activity = shadowOf(main);
        while (activity.getNextStartedActivity() != null) {
            // what the start asked for (permissions)
        }

        choose(view);
        Intent chooser = activity.getNextStartedActivityForResult().intent;
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        activity.receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/1")));
        assertTrue(answered);
        assertArrayEquals(new Uri[] {Uri.parse("content://media/external/images/1")}, received);

        choose(view);
        activity.receiveResult(activity.getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(answered);
        assertNull(received);
    }
}
