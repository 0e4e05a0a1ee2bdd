/*
 * Runnable that submits or resubmits one cloud download. A non-negative taskId names a download
 * already in cloudDownloads by its local id, which is looked up and sent again. A negative taskId
 * creates a new IN_PROGRESS download, registers it and stores its local id, so removeTaskById can
 * match this task afterwards.
 */
package com.opera.android.downloads;

import java.util.Iterator;

class PCSDownloadManager$CloudDownloadTask implements Runnable {
	final PCSDownloadManager manager;
	private long taskId;
	private final String sourceUrl;
	private final String path;
	private final String referer;
	private final long contentLength;
	private final PCSDownloadManager$CloudDownloadListener listener;

	PCSDownloadManager$CloudDownloadTask(PCSDownloadManager manager, long taskId, String sourceUrl, String path, String referer, long contentLength, PCSDownloadManager$CloudDownloadListener listener) {
		this.manager = manager;
		this.taskId = taskId;
		this.sourceUrl = sourceUrl;
		this.path = path;
		this.referer = referer;
		this.contentLength = contentLength;
		this.listener = listener;
	}

	public long getTaskId() {
		return this.taskId;
	}

	@Override
	public void run() {
		PCSDownload download;
		if(this.taskId >= 0L) {
			Iterator it = manager.cloudDownloads.iterator();

			while(true) {
				do {
					if(!it.hasNext()) {
						// If no download in the list has this local id, nothing is sent.
						download = null;
						break;
					}

					download = (PCSDownload)it.next();
				} while(download.getId() != this.taskId);
				break;
			}
		} else {
			download = new PCSDownload(this.sourceUrl, this.path, -1L, this.contentLength, PCSDownload.Status.IN_PROGRESS);
			manager.addActiveDownload(download);
			this.taskId = download.getId();
		}

		if(download != null) {
			PCSDownloadManager.access$1500(this.manager, download, this.listener);
		}

	}
}
