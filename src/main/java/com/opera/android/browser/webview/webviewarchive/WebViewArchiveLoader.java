/*
 * Loads a saved page archive into a WebView without blocking the UI thread. load starts an
 * AsyncLoaderTask, whose worker-thread step calls readArchive. Its UI-thread handler then either
 * calls loadArchiveData to give the page to the WebView, or shows a toast and reports the aborted
 * load. The loader and the task share loaderTask, which is set while a read is pending and cleared
 * by the task when it finishes or is cancelled. create picks a subclass by SDK level, and
 * subclasses override readArchive, loadArchiveData and load.
 */
package com.opera.android.browser.webview.webviewarchive;

import android.os.AsyncTask;
import android.os.Build;
import android.webkit.WebView;
import android.widget.Toast;

import com.opera.android.OpThemedToast;
import com.opera.android.savedpages.SavedPage;
import com.opera.android.utilities.AsyncTaskExecutor;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

public abstract class WebViewArchiveLoader {
	enum Result {
        READ_SUCCESS, READ_FAILED, READ_OOM, READ_CANCEL
    }

	protected final WebView webView;
	protected final SavedPage savedPage;

	/**
	 * Set by the base startLoading and dropped by onPageFinished; loadArchiveData reads the
	 * decoded page from it.
	 */
	protected WebViewArchiveReader reader = null;
	/**
	 * Set only while a read is in flight; startLoading ignores a second load while it is set.
	 */
	protected AsyncLoaderTask loaderTask = null;

    protected static class AsyncLoaderTask extends AsyncTask<Void, Void, Result> {
        final WebViewArchiveLoader loader;
        private final String path;

        public AsyncLoaderTask(WebViewArchiveLoader loader, String path) {
            this.loader = loader;
            this.path = path;
        }

        private void clearLoaderTask() {
            loader.loaderTask = null;
        }

        /**
         * Runs on the worker thread, so readArchive and its overrides must not touch the WebView.
         */
        protected Result readInBackground(Void... voids) {
            return loader.readArchive(path);
        }

        /**
         * Runs on the UI thread from onPostExecute or onCancelled. Every outcome except success reports an
         * aborted load to SystemUtil. A cancel shows no toast.
         */
        protected void showResult(Result result) {
            // Cleared first, so a later load is accepted whatever the outcome.
            clearLoaderTask();
            switch (result) {
            case READ_FAILED:
                OpThemedToast.makeText(loader.getWebView().getContext(),
                    R.string.savedpage_read_failed, Toast.LENGTH_SHORT).show();
                SystemUtil.getInstance().onSavedPageLoadAborted();
                break;
            case READ_OOM:
                OpThemedToast.makeText(loader.getWebView().getContext(),
                        R.string.savedpage_read_oom, Toast.LENGTH_SHORT).show();
                SystemUtil.getInstance().onSavedPageLoadAborted();
                break;
            case READ_CANCEL:
                SystemUtil.getInstance().onSavedPageLoadAborted();
                break;
            case READ_SUCCESS:
                loader.loadArchiveData();
            }
        }

        @Override
        protected Result doInBackground(Void... voids) {
            return readInBackground(voids);
        }

        @Override
        protected void onCancelled() {
            showResult(Result.READ_CANCEL);
        }

        @Override
        protected void onPostExecute(Result result) {
            showResult(result);
        }
    }

    protected WebViewArchiveLoader(WebView webView, SavedPage savedPage) {
		this.webView = webView;
		this.savedPage = savedPage;
	}

    public static WebViewArchiveLoader create(WebView webView, SavedPage savedPage) {
    	return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    			? new WebViewArchiveLoaderHoneycomb(webView, savedPage)
    			: new WebViewArchiveLoaderGingerbread(webView, savedPage);
    }
    
    public Object shouldInterceptRequest(WebView view, String url) {
    	return null;
	}

    protected Result readArchive(String path) {
        return reader.read(path);
    }

    protected void loadArchiveData() {
		webView.loadDataWithBaseURL(savedPage.getUrl(), reader.getContent(), "text/html",
                "UTF-8", reader.getMainUrl());
	}

    private boolean startLoading(String path) {
        if (loaderTask == null) {
            webView.getSettings().setDefaultTextEncodingName("UTF-8");
            loaderTask = new AsyncLoaderTask(this, path);
            // The reader gets the task so its parse loop can stop once cancelLoading marks the
            // task cancelled.
            reader = WebViewArchiveReader.create(webView.getContext(), loaderTask);
            AsyncTaskExecutor.execute(loaderTask, new Void[0]);
        }
        // Returns true even when a load is already running and this call is ignored.
        return true;
    }

	public void cancelLoading() {
        if (loaderTask != null) {
            // cancel(false) does not interrupt the worker. The read stops at its next cancellation
            // check, and AsyncTask then calls onCancelled instead of onPostExecute.
            loaderTask.cancel(false);
        }
	}

	public void onPageFinished(WebView view, String url) {
		reader = null;
	}

    public boolean load(String path) {
        return startLoading(path);
    }

    public WebView getWebView() {
        return webView;
    }
}
