/*
 * Replaces a failed page load in a WebView with an HTML error page read from a raw resource. It
 * also exposes a small JavaScript bridge to that page, so the page's script can ask for a reload
 * or read the night-mode setting. The error code and description are carried on the bridge object.
 */
package unnamed;

import com.opera.android.JsInterface;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.base.ThreadUtils;
import com.tencent.mtt.R;

public class ErrorPageHandler {

    @Subscribe
    public void showErrorPage(final ResourceErrorEvent resourceError) {
        final WebView webView = resourceError.webView;
        int errorCode = resourceError.errorCode;
        String description = resourceError.description;
        String failUrl = resourceError.failingUrl;
        try {
            // Any exception from clearing is swallowed, so the error page still loads.
            webView.clearView();
        } catch (Exception e) {/*ignored*/}
        webView.getSettings().setUseWideViewPort(false);

        webView.addJavascriptInterface(new ErrorPageJsInterface(errorCode, description), "OperaErrorPage");
        // The failing URL serves as both the base URL and the history URL, so the error page keeps
        // the address that failed.
        webView.loadDataWithBaseURL(failUrl, loadErrorPageHtml(webView), "text/html", "utf-8", failUrl);
    }

    private String loadErrorPageHtml(WebView webView) {
        String result = IOUtils.readString(webView.getResources().openRawResource(R.raw.error_page));
        // A null read becomes an empty page rather than a null passed to the WebView.
        return result == null ? "" : result;
    }

    static class ErrorPageJsInterface extends JsInterface {
        @SuppressWarnings("unused")
        private int code;
        @SuppressWarnings("unused")
        private String description;

        ErrorPageJsInterface(final int code, final String description) {
            this.code = code;
            this.description = description;
        }

        @JavascriptInterface
        public void reloadPage() {
            // Bridge calls arrive on a WebView background thread, so the reload is posted to the
            // UI thread.
            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SystemUtil.getMainActivity().reloadCurrentPage();
                }
            });
        }

        @JavascriptInterface
        public boolean isNightMode() {
            return SettingsManager.getInstance().isNightMode();
        }
    }
}
