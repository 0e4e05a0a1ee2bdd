package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.OperaStartActivityTest;
import com.opera.android.custom_views.OperaDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebDialogsTest {
    private final List<String> answers = new ArrayList<String>();

    private JsPromptResult result() {
        return new JsPromptResult(r -> answers.add(r.getResult() ? "ok:" + ((JsPromptResult) r).getStringResult() : "cancel"));
    }

    private static OperaDialog shown() {
        AppStart.idle();
        OperaDialog dialog = (OperaDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void pageDialogsAskTheUserAndAnswerThePage() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        WebView view = PageLoadTest.open(main, "http://localhost/form.html");
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        WebViewClient client = shadowOf(view).getWebViewClient();

        assertTrue(chrome.onJsPrompt(view, "http://localhost", "Name?", "Ann", result()));
        OperaDialog prompt = shown();
        ((EditText) prompt.findViewById(R.id.js_dialog_text_prompt)).setText("Bob");
        OperaStartActivityTest.assertShown(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Cancelling a confirm leaves the page's answer false (the stand-in reports no cancel).
        chrome.onJsConfirm(view, "http://localhost", "Sure?", result());
        OperaDialog confirm = shown();
        OperaStartActivityTest.assertShown(confirm.getButton(DialogInterface.BUTTON_NEGATIVE));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(confirm.isShowing());
        chrome.onJsAlert(view, "http://localhost", "Hi", result());
        OperaDialog alert = shown();
        assertEquals(View.GONE, alert.findViewById(R.id.js_dialog_text_prompt).getVisibility());
        assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        OperaStartActivityTest.assertShown(alert.getButton(DialogInterface.BUTTON_POSITIVE));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertEquals("[ok:Bob, ok:]", answers.toString());

        client.onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answers.add(username + "/" + password);
            }
        }, "localhost", "members");
        OperaDialog auth = shown();
        ((EditText) auth.findViewById(R.id.authentication_username)).setText("ann");
        ((EditText) auth.findViewById(R.id.authentication_password)).setText("pw");
        OperaStartActivityTest.assertShown(auth.getButton(DialogInterface.BUTTON_POSITIVE));
        auth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Like the engine's handler, only the first answer counts.
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void proceed() {
                cancel();
            }

            @Override
            public void cancel() {
                if (!answers.contains("ssl answered")) {
                    answers.add("ssl answered");
                }
            }
        }, new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate("localhost", "Test CA", new Date(0), new Date(0)), "https://localhost/"));
        OperaDialog warning = shown();
        assertEquals(1, ((android.view.ViewGroup) warning.findViewById(R.id.warning_info_container)).getChildCount());
        OperaStartActivityTest.assertShown(warning.getButton(DialogInterface.BUTTON_POSITIVE));
        OperaStartActivityTest.assertShown(warning.getButton(DialogInterface.BUTTON_NEGATIVE));
        OperaStartActivityTest.assertShown(warning.findViewById(R.id.check_certification_detail));
        warning.findViewById(R.id.check_certification_detail).performClick();
        AppStart.idle();
        assertTrue(shown() != warning);
        assertEquals("[ok:Bob, ok:, ann/pw, ssl answered]", answers.toString());
    }
}
