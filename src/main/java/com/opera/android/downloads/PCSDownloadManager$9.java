/*
 * Handles the response to the request that deletes every listed remote file at once. Token expiry
 * requeues a ClearRemoteFilesTask and refreshes the token. A body with request_id clears the local
 * files list and posts success. Any other body, a parse error or a transport failure posts
 * PCSClearFilesFinishedEvent with success false.
 */
package com.opera.android.downloads;

import com.opera.android.EventDispatcher;

import org.json.JSONException;
import org.json.JSONObject;

class PCSDownloadManager$9 extends PCSDownloadManager$HttpRequestListener {
	final PCSDownloadManager manager;

	PCSDownloadManager$9(PCSDownloadManager manager, PCSDownloadManager$WebApiBaseListener listener) {
		super(manager, listener);
		this.manager = manager;
	}

	@Override
	public void onResponse(byte[] arrayOfByte, int offset, int length) {
		try {
			String str = new String(arrayOfByte, offset, length);
			JSONObject j = new JSONObject(str);
			if(PCSDownloadManager.access$2000(manager, j)) {
				PCSDownloadManager.access$1700(manager, new PCSDownloadManager$ClearRemoteFilesTask(manager));
			} else if(j.optString("request_id", null) != null) {
				manager.clearFilesLocally();
			} else {
				EventDispatcher.post(new PCSClearFilesFinishedEvent(false));
			}
		} catch (JSONException e) {
			EventDispatcher.post(new PCSClearFilesFinishedEvent(false));
		}

	}

	@Override
	public void onFailure(int statusCode, String statusText) {
		EventDispatcher.post(new PCSClearFilesFinishedEvent(false));
	}
}
