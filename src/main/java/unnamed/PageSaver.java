/*
 * Base for saving the WebView's page to a file. savePage makes an uppercase random ID and asks
 * SavedPageManager for a target file with the archive extension, then stores its absolute path.
 * Subclasses override savePage to call it first and then write to filePath. A false result means
 * no file could be chosen.
 */
package unnamed;

import android.webkit.WebView;

import com.opera.android.savedpages.SavedPageManager;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

public abstract class PageSaver {
    private final WebView webView;

    /**
     * Set by every savePage call, even a failed one, and read by subclasses when they report the
     * result.
     */
    protected String fileId;
    protected String filePath;

    protected PageSaver(WebView webView) {
        this.webView = webView;
    }

    public static PageSaver create(WebView webView) {
        return new WebArchiveSaver(webView);
    }

    public WebView getWebView() {
        return webView;
    }

    public boolean savePage(String directory, String fileNameHint) {
        fileId = UUID.randomUUID().toString().toUpperCase(Locale.US);
        File file = SavedPageManager.getInstance()
                .findProperFile(directory, fileNameHint, SavedPageUtils.ARCHIVE_EXTENSION);
        if (file != null) {
            filePath = file.getAbsolutePath();
            return true;
        }
        return false;
    }
}
