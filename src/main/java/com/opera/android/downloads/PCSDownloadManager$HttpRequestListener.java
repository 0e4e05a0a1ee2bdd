/*
 * Base listener for the requests sendRequest issues. Transport failures go to the optional
 * WebApiBaseListener, headers are ignored and a response does nothing, so subclasses override
 * onResponse and, where needed, onFailure. sendRequest attaches it together with the main-thread
 * handler.
 */
package com.opera.android.downloads;

import com.opera.android.utilities.AndroidHttpRequest;

import org.apache.http.Header;

class PCSDownloadManager$HttpRequestListener implements AndroidHttpRequest.Listener {
	final PCSDownloadManager owner;
	protected final PCSDownloadManager$WebApiBaseListener baseListener;

	PCSDownloadManager$HttpRequestListener(PCSDownloadManager owner, PCSDownloadManager$WebApiBaseListener listener) {
		this.owner = owner;
		this.baseListener = listener;
	}

	@Override
	public void onFailure(int statusCode, String statusText) {
		if(baseListener != null) {
			baseListener.onError(statusCode, statusText);
		}

	}

	@Override
	public void onHeaders(int statusCode, String statusText, Header[] headers) {
	}

	@Override
	public void onResponse(byte[] arrayOfByte, int offset, int length) {
	}
}
