/*
 * Handles the response to an add_task request that submits a cloud download. It keeps everything
 * needed to rebuild a CloudDownloadTask, so transport failures and token expiry can resubmit the
 * same download by its local id. The failure counter on the manager is shared by all submissions
 * and is reset by any response.
 */
package com.opera.android.downloads;

import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;

import org.json.JSONException;
import org.json.JSONObject;

class PCSDownloadManager$7 extends PCSDownloadManager$HttpRequestListener {
	final PCSDownloadManager manager;
	final long taskId;
	final String sourceUrl;
	final String path;
	final String referer;
	final long contentLength;
	final PCSDownloadManager$CloudDownloadListener listener;
	final PCSDownload download;

	PCSDownloadManager$7(PCSDownloadManager manager, PCSDownloadManager$WebApiBaseListener baseListener, long taskId, String sourceUrl, String path, String referer, long contentLength, PCSDownloadManager$CloudDownloadListener listener, PCSDownload download) {
		super(manager, baseListener);
		this.manager = manager;
		this.taskId = taskId;
		this.sourceUrl = sourceUrl;
		this.path = path;
		this.referer = referer;
		this.contentLength = contentLength;
		this.listener = listener;
		this.download = download;
	}

	@Override
	public void onFailure(int statusCode, String statusText) {
		// Only downloads still in flight are retried. Offline, the retry waits for connectivity.
		// Online, it retries after 2 s, up to 5 consecutive failures shared across all downloads;
		// after that the download is marked failed.
		if(PCSDownloadManager.access$2600(this.manager, this.taskId)) {
			PCSDownloadManager$CloudDownloadTask r = new PCSDownloadManager$CloudDownloadTask(this.manager, this.taskId, this.sourceUrl, this.path, this.referer, this.contentLength, this.listener);
			if(!DeviceInfoUtils.isNetworkConnected(SystemUtil.getContext())) {
				this.manager.networkWaitTasks.add(r);
			} else if(this.manager.retryCount < 5) {
				this.manager.handler.postDelayed(r, 2000L);
				++this.manager.retryCount;
			} else {
				this.download.setStatus(PCSDownload.Status.FAILED);
				this.manager.failCloudDownload(this.download);
				if(this.listener != null) {
					this.listener.onError(statusCode, statusText);
				}
			}
		}

	}

	@Override
	public void onResponse(byte[] arrayOfByte, int offset, int length) {
		// Any response, even an error body, resets the shared counter, so the next transport
		// failure gets five retries again.
		this.manager.retryCount = 0;

		try {
			String str = new String(arrayOfByte, offset, length);
			JSONObject j = new JSONObject(str);
			if(PCSDownloadManager.access$2000(this.manager, j)) {
				PCSDownloadManager.access$1700(this.manager, new PCSDownloadManager$CloudDownloadTask(this.manager, this.taskId, this.sourceUrl, this.path, this.referer, this.contentLength, this.listener));
			} else {
				// A missing task_id is treated as an error body carrying error_code and error_msg.
				long taskId2 = j.optLong("task_id", -1L);
				if(taskId2 == -1L) {
					// Errors are ignored once the download is no longer in cloudDownloads.
					if(PCSDownloadManager.access$2600(this.manager, this.taskId)) {
						int errorCode = j.getInt("error_code");
						String errorMsg = j.getString("error_msg");
						// Error code 36013 parks the submission in retryTasks, which are replayed
						// when another cloud task completes, fails, drops out or is accepted.
						if(errorCode == 36013) {
							this.manager.retryTasks.add(new PCSDownloadManager$CloudDownloadTask(this.manager, this.taskId, this.sourceUrl, this.path, this.referer, this.contentLength, this.listener));
						} else {
							this.download.setStatus(PCSDownload.Status.FAILED);
							this.manager.failCloudDownload(this.download);
							if(this.listener != null) {
								this.listener.onError(errorCode, errorMsg);
							}
						}
					}
				} else {
					// If the download was removed while the request was in flight, the server task
					// just created is cancelled.
					if(!PCSDownloadManager.access$2600(this.manager, this.taskId)) {
						PCSDownloadManager.access$3000(this.manager, taskId2);
					} else {
						// Lookups in cloudDownloads keep using the local id from getId; later
						// queries and cancels use this server task id.
						this.download.setTaskId(taskId2);
						if(this.listener != null) {
							this.listener.onTaskId(taskId2);
						}

						// Starts progress polling unless a poll chain is already scheduled.
						if(!this.manager.progressPolling) {
							PCSDownloadManager.access$1300(this.manager, 1000L);
						}
					}

					// Every accepted task, including one cancelled right away, resubmits the
					// submissions parked in retryTasks.
					this.manager.runRetryTasks();
				}
			}
		} catch (JSONException e) {
			// Parse errors are only reported; the download stays in cloudDownloads as in progress.
			if(this.listener != null) {
				this.listener.onError(-1, "payload broken");
			}
		}

	}
}
