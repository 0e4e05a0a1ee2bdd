/*
 * Handles the response to a single remote file delete. A token-expiry error requeues a
 * DeleteRemoteFileTask behind a refresh. Any other parsed body counts as success and removes the
 * file from the manager's files list with a success event. A JSON parse error or a transport
 * failure posts PCSDeleteFileFinishedEvent with success false.
 */
package com.opera.android.downloads;

import com.opera.android.EventDispatcher;

import org.json.JSONException;
import org.json.JSONObject;

class PCSDownloadManager$11 extends PCSDownloadManager$HttpRequestListener {
	final PCSDownloadManager manager;
	final PCSDownload download;

	PCSDownloadManager$11(PCSDownloadManager manager, PCSDownloadManager$WebApiBaseListener listener, PCSDownload download) {
		super(manager, listener);
		this.manager = manager;
		this.download = download;
	}

	@Override
	public void onResponse(byte[] arrayOfByte, int index, int length) {
		try {
			String str = new String(arrayOfByte, index, length);
			JSONObject json = new JSONObject(str);
			if(PCSDownloadManager.access$2000(manager, json)) {
				PCSDownloadManager.access$1700(manager, new PCSDownloadManager$DeleteRemoteFileTask(manager, download));
			} else {
				manager.removeFileLocally(download);
			}
		} catch (JSONException e) {
			EventDispatcher.post(new PCSDeleteFileFinishedEvent(download, false));
		}

	}

	@Override
	public void onFailure(int statusCode, String statusText) {
		EventDispatcher.post(new PCSDeleteFileFinishedEvent(download, false));
	}
}
