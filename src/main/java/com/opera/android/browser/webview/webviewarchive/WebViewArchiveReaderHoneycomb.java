/*
 * Uses the base reader unchanged and only binds it to the loading task.
 */
package com.opera.android.browser.webview.webviewarchive;

import android.os.AsyncTask;

public class WebViewArchiveReaderHoneycomb extends WebViewArchiveReader {

	WebViewArchiveReaderHoneycomb(AsyncTask task) {
		super(task);
	}
}
