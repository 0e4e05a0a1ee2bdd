/*
 * Handles the response to a batch delete of a fixed list of remote files. A token-expiry error
 * queues a DeleteRemoteFilesTask for the same list and starts a token refresh. A body carrying
 * request_id removes the files from the manager's list. Any other body, unparsable JSON or a
 * transport failure posts PCSDeleteFilesFinishedEvent with success false and the list.
 */
package com.opera.android.downloads;

import com.opera.android.EventDispatcher;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class PCSDownloadManager$10 extends PCSDownloadManager$HttpRequestListener {
	final PCSDownloadManager manager;
	final List files;

	PCSDownloadManager$10(PCSDownloadManager manager, PCSDownloadManager$WebApiBaseListener listener, List files) {
		super(manager, listener);
		this.manager = manager;
		this.files = files;
	}

	@Override
	public void onResponse(byte[] arrayOfByte, int offset, int length) {
		try {
			String str = new String(arrayOfByte, offset, length);
			JSONObject j = new JSONObject(str);
			if(PCSDownloadManager.access$2000(manager, j)) {
				PCSDownloadManager.access$1700(manager, new PCSDownloadManager$DeleteRemoteFilesTask(manager, files));
			} else if(j.optString("request_id", null) != null) {
				PCSDownloadManager.access$1900(manager, files);
			} else {
				EventDispatcher.post(new PCSDeleteFilesFinishedEvent(false, files));
			}
		} catch (JSONException e) {
			EventDispatcher.post(new PCSDeleteFilesFinishedEvent(false, files));
		}

	}

	@Override
	public void onFailure(int statusCode, String statusText) {
		EventDispatcher.post(new PCSDeleteFilesFinishedEvent(false, files));
	}
}
