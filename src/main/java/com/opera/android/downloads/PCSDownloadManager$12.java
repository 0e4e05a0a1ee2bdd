/*
 * Applies the result of one cloud task query to its PCSDownload, moving it from progress to
 * completion or failure. It reads the task_info entry keyed by the download's server task id and
 * acts only when that entry's result is 0.
 */
package com.opera.android.downloads;

import org.json.JSONException;
import org.json.JSONObject;

class PCSDownloadManager$12 extends PCSDownloadManager$HttpRequestListener {
	final PCSDownloadManager manager;
	final PCSDownload download;

	PCSDownloadManager$12(PCSDownloadManager manager, PCSDownloadManager$WebApiBaseListener listener, PCSDownload download) {
		super(manager, listener);
		this.manager = manager;
		this.download = download;
	}

	@Override
	public void onResponse(byte[] arrayOfByte, int offset, int length) {
		try {
			// Responses that arrive after the download has left cloudDownloads (completed, failed,
			// cancelled or cleared) are dropped.
			if(manager.cloudDownloads.contains(download)) {
				String str = new String(arrayOfByte, offset, length);
				JSONObject j = new JSONObject(str);
				if(PCSDownloadManager.access$2000(manager, j)) {
					PCSDownloadManager.access$1700(manager, new PCSDownloadManager$QueryCloudDownloadTask(manager, download));
				} else {
					JSONObject taskInfo = j.getJSONObject("task_info").getJSONObject(String.valueOf(download.getTaskId()));
					if(taskInfo.getInt("result") == 0) {
						int s = taskInfo.getInt("status");
						switch(s) {
						// Status 0 records the final size and moves the download into the
						// manager's files list, which also replays retryTasks.
						case 0:
							download.setSize(taskInfo.getLong("file_size"));
							download.setStatus(PCSDownload.Status.COMPLETED);
							manager.completeCloudDownload(download);
							break;
						case 1:
							long total = taskInfo.getLong("file_size");
							long progress = taskInfo.getLong("finished_size");
							// Progress is applied only with a positive total, e.g. 250 of 1000
							// finished gives a fraction of 0.25.
							if(total > 0L && progress >= 0L) {
								download.setSize(total);
								download.setProgress(progress);
								download.setProgress((double)progress / (double)total);
							}
							break;
						case 2:
						case 3:
						case 4:
						case 5:
							download.setStatus(PCSDownload.Status.FAILED);
							manager.failCloudDownload(download);
							break;
						// Status 6 fails the download with NO_SPACE instead of FAILED; both go
						// into the persisted failed list.
						case 6:
							download.setStatus(PCSDownload.Status.NO_SPACE);
							manager.failCloudDownload(download);
							break;
						// Status 7 drops the download from tracking without marking it failed,
						// then replays retryTasks.
						case 7:
							manager.cloudDownloads.remove(download);
							manager.runRetryTasks();
							break;
						default:
							break;
						}
					}
				}
			}
		} catch (JSONException e) {
			// A malformed or incomplete response is ignored and the download keeps its current
			// state.
			;
		}

	}
}
