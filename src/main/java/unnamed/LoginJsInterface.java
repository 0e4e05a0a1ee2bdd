package unnamed;

import android.webkit.JavascriptInterface;

import com.opera.android.JsInterface;
import com.opera.base.ThreadUtils;

/**
 * The "duiba_app" object of the points mall shown in a WebViewPanel: the mall calls login() when
 * it needs the user signed in, and the panel opens its login page.
 */
public class LoginJsInterface extends JsInterface {
    private final WebViewPanel panel;

    public LoginJsInterface(WebViewPanel panel) {
        this.panel = panel;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void login() {
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                panel.login();
            }
        });
    }
}
