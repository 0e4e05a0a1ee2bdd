/*
 * Contract for menu items bound to a WebView, each reporting one of three action types.
 */
package unnamed;

import android.webkit.WebView;

public interface WebViewMenuProvider {
    enum ActionType {
        NATIVE_SHARE,
        NETWORK_INFO,
        DRARINO_BROWSER,
    }

    void setWebView(WebView webView);
    ActionType getActionType();
}
