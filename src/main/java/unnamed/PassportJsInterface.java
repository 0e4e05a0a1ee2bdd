package unnamed;

import android.webkit.JavascriptInterface;

import com.opera.android.JsInterface;

/**
 * The "DrarinoBrowser" object that a WebViewPanel's sign-in pages call: a page names the login
 * address that a QQ sign-in answer goes back to, and asks whether the panel is past its login
 * page.
 */
public class PassportJsInterface extends JsInterface {
    private final WebViewPanel panel;

    public PassportJsInterface(WebViewPanel panel) {
        this.panel = panel;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setLoginUrl(String url) {
        panel.setLoginUrl(url);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean isLoggedIn() {
        return panel.isLoggedIn();
    }
}
