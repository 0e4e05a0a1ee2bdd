package unnamed;

import android.webkit.WebView;

/**
 * Posted when a page has been written as a web archive; the url and title are the page's at the
 * time the archive was written.
 */
public class WebViewArchiveSavedEvent {
    public final String url;
    public final String title;
    public final String fileId;
    public final long timestamp;
    public final String filePath;
    public final long size;

    public WebViewArchiveSavedEvent(WebView webView, String fileId, long timestamp, String filePath, long size) {
        this.url = webView.getUrl();
        this.title = webView.getTitle();
        this.fileId = fileId;
        this.timestamp = timestamp;
        this.filePath = filePath;
        this.size = size;
    }
}
