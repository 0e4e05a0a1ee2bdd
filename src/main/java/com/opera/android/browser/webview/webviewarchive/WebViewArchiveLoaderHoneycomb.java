/*
 * Loads a saved page on API 11 and later by giving the whole archive file to the WebView.
 * isArchiveSupported returns true, so load goes to the private startLoading. readArchive then
 * reads the file into archiveXml on the worker thread, and loadArchiveData passes that string to
 * the WebView on the UI thread. The reader-based branches of the base class are not reached on
 * this path.
 */
package com.opera.android.browser.webview.webviewarchive;

import android.annotation.TargetApi;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.opera.android.savedpages.SavedPage;
import com.opera.android.utilities.AsyncTaskExecutor;
import com.opera.android.utilities.FileUtils;

import java.io.ByteArrayInputStream;

@TargetApi(11)
public class WebViewArchiveLoaderHoneycomb extends WebViewArchiveLoader {
	
	private String archiveXml;

	public WebViewArchiveLoaderHoneycomb(WebView webView, SavedPage savedPage) {
		super(webView, savedPage);
	}

    /**
     * Unlike the base version, creates no reader and leaves the default text encoding unchanged.
     */
    private boolean startLoading(String path) {
        if (loaderTask == null) {
            loaderTask = new AsyncLoaderTask(this, path);
            AsyncTaskExecutor.execute(loaderTask, new Void[0]);
        }
        return true;
    }
	
	@Override
	protected Result readArchive(String path) {
		if (isArchiveSupported()) {
			try {
				archiveXml = FileUtils.readFileToString(path);
				// A null read counts as a failure. An OutOfMemoryError from a large file becomes
				// READ_OOM instead.
				return (archiveXml != null) ? Result.READ_SUCCESS : Result.READ_FAILED;
			} catch (OutOfMemoryError e) {
				return Result.READ_OOM;
			}
		} else {
			return super.readArchive(path);
		}
	}

	private boolean isArchiveSupported() {
		return true;
	}

    @Override
	public Object shouldInterceptRequest(WebView view, String url) {
		if (!isArchiveSupported() && reader != null) {
			final WebViewArchiveResource res = reader.getResource(url);
			if (res.getData() != null) {
				return new WebResourceResponse(res.getMimeType(), res.getTextEncoding(),
                        new ByteArrayInputStream(res.getData()));
            }
		}
		return null;
	}
	
	@Override
	protected void loadArchiveData() {
		if (isArchiveSupported()) {
			webView.loadDataWithBaseURL(savedPage.getUrl(), archiveXml, "application/x-webarchive-xml",
                    "UTF-8", savedPage.getUrl());
		} else {
			super.loadArchiveData();
		}
	}

	@Override
	public boolean load(String path) {
		return (isArchiveSupported() ?
                startLoading(path) : super.load(path));
	}
}
