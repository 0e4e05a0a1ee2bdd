/*
 * Base for saving a WebView page as an archive; create picks the subclass by SDK level. archiveId
 * and archivePath stay null until prepare runs. prepare takes a fresh uppercase UUID as the id and
 * builds the path in the saved pages directory with the current extension, such as
 * <dir>/<UUID>.mht from KitKat on. It returns true.
 */
package com.opera.android.browser.webview.webviewarchive;

import android.os.Build;
import android.webkit.WebView;

import com.opera.android.savedpages.SavedPageManager;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

public abstract class WebViewArchiveWriter {
    protected String archiveId = null;
    protected String archivePath = null;

    private final WebView webView;

    protected WebViewArchiveWriter(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }

    public boolean prepare(String url, String title) {
        archiveId = UUID.randomUUID().toString().toUpperCase(Locale.US);
        archivePath = SavedPageManager.getInstance().getSavedPagesDirectory() + File.separator + archiveId +
                WebViewArchiveUtils.archiveExtension;
        return true;
    }

    public static WebViewArchiveWriter create(WebView webView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            return new WebViewArchiveWriterHoneycomb(webView);
        else
            return new WebViewArchiveWriterGingerbread(webView);
    }

}
