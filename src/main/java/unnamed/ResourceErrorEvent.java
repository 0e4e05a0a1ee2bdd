package unnamed;

import android.webkit.WebView;

/**
 * Posted when a page fails to load, for the error page to show in its web view.
 */
public class ResourceErrorEvent {
    public final WebView webView;
    public final int errorCode;
    public final String description;
    public final String failingUrl;

    public ResourceErrorEvent(WebView webView, int errorCode, String description, String failingUrl) {
        this.webView = webView;
        this.errorCode = errorCode;
        this.description = description;
        this.failingUrl = failingUrl;
    }
}
