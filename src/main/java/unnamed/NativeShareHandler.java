/*
 * Exposes a ShareInPage JavaScript object to a WebView, whose nativeShare call turns page data
 * into a ShareRequestEvent. setWebView enables JavaScript and installs the bridge. Each call is
 * reposted to the main thread, where the WebView's current URL is checked before anything is
 * dispatched.
 */
package unnamed;

import com.opera.android.JsInterface;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.opera.android.EventDispatcher;
import com.opera.android.utilities.WebViewUtils;

/**
 * Handles native share calls made from page JavaScript.
 */
public class NativeShareHandler implements WebViewMenuProvider {
    @Override
    public ActionType getActionType() {
        return ActionType.NATIVE_SHARE;
    }

    @Override
    public void setWebView(WebView webView) {
        WebViewUtils.setJavaScriptEnabled(webView, true);

        webView.addJavascriptInterface(new NativeShareBridge(webView),
                "ShareInPage");
    }

    static class NativeShareBridge extends JsInterface {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final WebView webView;

        NativeShareBridge(WebView webView) {
            this.webView = webView;
        }

        @JavascriptInterface
        public void nativeShare(final String title, final String text,
                final String imageUrl, final String pageUrl) {
            // JavaScript interface methods run on a background thread, and WebView.getUrl must be
            // read on the UI thread, so the URL check and the event post both happen inside this
            // main-looper Runnable.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isTrustedPageUrl(webView.getUrl())) {
                        return;
                    }

                    // imageUrl is accepted from the page but not passed on; only title, text and
                    // pageUrl reach the event.
                    EventDispatcher.post(new ShareRequestEvent(title, text, pageUrl));
                }
            });
        }

        /**
         * Accepts only http or https URLs whose host is exactly examplebrowser.example or ends
         * with .examplebrowser.example. For example, news.examplebrowser.example passes, while
         * examplebrowser.example.org, a file: URL or a null URL is rejected.
         */
        private boolean isTrustedPageUrl(String url) {
            if (url == null) {
                return false;
            }
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (!("http".equals(scheme) || "https".equals(scheme)) || host == null) {
                return false;
            }
            return host.equals("examplebrowser.example")
                    || host.endsWith(".examplebrowser.example");
        }
    }
}
