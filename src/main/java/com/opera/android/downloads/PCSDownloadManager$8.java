/*
 * Handles the response to a cancel_task request for a cloud download. Token expiry requeues a
 * CancelCloudDownloadTask. A body with request_id removes the active download and posts success.
 * Otherwise the download is looked for in files and failedDownloads and removed from where it is
 * found. Anything else, including parse and transport failures, posts PCSRemoveTaskFinishedEvent
 * with success false.
 */
package com.opera.android.downloads;

import com.opera.android.EventDispatcher;

import org.json.JSONException;
import org.json.JSONObject;

class PCSDownloadManager$8 extends PCSDownloadManager$HttpRequestListener {
	final PCSDownloadManager manager;
	final PCSDownload download;

	PCSDownloadManager$8(PCSDownloadManager manager, PCSDownloadManager$WebApiBaseListener listener, PCSDownload download) {
		super(manager, listener);
		this.manager = manager;
		this.download = download;
	}

	@Override
	public void onResponse(byte[] arrayOfByte, int offset, int length) {
		try {
			String str = new String(arrayOfByte, offset, length);
			JSONObject json = new JSONObject(str);
			if(PCSDownloadManager.access$2000(manager, json)) {
				PCSDownloadManager.access$1700(manager, new PCSDownloadManager$CancelCloudDownloadTask(manager, download));
			} else if(json.optString("request_id", null) != null) {
				manager.removeActiveDownload(download);
			} else if(manager.files.contains(download)) {
				manager.deleteRemoteFile(download);
			} else if(manager.failedDownloads.contains(download)) {
				manager.removeFailedDownload(download);
				EventDispatcher.post(new PCSRemoveTaskFinishedEvent(download, true));
			} else {
				EventDispatcher.post(new PCSRemoveTaskFinishedEvent(download, false));
			}
		} catch (JSONException e) {
			EventDispatcher.post(new PCSRemoveTaskFinishedEvent(download, false));
		}

	}

	@Override
	public void onFailure(int statusCode, String statusText) {
		EventDispatcher.post(new PCSRemoveTaskFinishedEvent(download, false));
	}
}
