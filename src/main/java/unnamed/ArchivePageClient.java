/*
 * Loads a saved page into a WebView by reading the whole archive file as text and handing it to
 * the WebView as web archive XML. load starts one ReadTask. readPage stores the file text in
 * pageData, and showPage passes that text on with the saved page's file URL as base. Since
 * isArchiveMode returns true, every override takes its archive branch, and interceptRequest
 * returns null for every request. showPage relies on a successful readPage having filled pageData
 * first.
 */
package unnamed;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.opera.android.savedpages.SavedPage;
import com.opera.android.utilities.AsyncTaskExecutor;
import com.opera.android.utilities.FileUtils;

import java.io.ByteArrayInputStream;

/**
 * Saved page loader for Android web archive files.
 */
public class ArchivePageClient extends SavedPageLoader {
    /**
     * Whole archive file text from the last readPage call; null until a read succeeds, and
     * showPage passes it unchanged to the WebView.
     */
    private String pageData;

    public ArchivePageClient(WebView webview, SavedPage localPage) {
        super(webview, localPage);
    }

    @Override
    public boolean load(String url) {
        if (isArchiveMode()) {
            return startLoad(url);
        } else {
            return super.load(url);
        }
    }

    @Override
    public Object interceptRequest(WebView view, String url) {
        if (isArchiveMode()) {
            return null;
        } else {
            if (loader == null) {
                return null;
            }
            ArchiveResource resource = loader.getResource(url);
            if (resource.getData() == null) {
                return null;
            }
            return new WebResourceResponse(resource.getMimeType(), resource.getEncoding(),
                    new ByteArrayInputStream(resource.getData()));
        }
    }

    private boolean startLoad(String url) {
        // A task already exists, so a second load is reported as handled without starting another
        // read.
        if (task != null) {
            return true;
        }
        task = new ReadTask(url);
        AsyncTaskExecutor.execute(task, new Void[0]);

        return true;
    }

    @Override
    protected SavedPageLoader.ReadResult readPage(String url) {
        if (isArchiveMode()) {
            try {
                // A null result becomes READ_FAILED; an OutOfMemoryError while reading a large
                // file is caught and reported as READ_OOM instead of propagating.
                pageData = FileUtils.readFileAsString(url);
                if (pageData != null) {
                    return ReadResult.READ_SUCCESS;
                }
                return ReadResult.READ_FAILED;
            } catch (OutOfMemoryError e) {
                return ReadResult.READ_OOM;
            }
        } else {
            return super.readPage(url);
        }
    }

    @Override
    protected void showPage() {
        if (isArchiveMode()) {
            // The base URL is the local file URL, so relative references resolve against the saved
            // file; the last argument is the history URL, the page's original address.
            webView.loadDataWithBaseURL(savedPage.getFileURL(), pageData,
                    "application/x-webarchive-xml", "UTF-8", savedPage.getUrl());
        } else {
            super.showPage();
        }
    }

    /**
     * Fixed at true, so the non-archive branches in load, interceptRequest, readPage and showPage
     * are not taken.
     */
    private boolean isArchiveMode() {
        return true;
    }
}
