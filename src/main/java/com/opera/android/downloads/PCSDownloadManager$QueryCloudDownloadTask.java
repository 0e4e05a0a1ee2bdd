/*
 * Queued Runnable that queries one cloud download's status again after authorization or a token
 * refresh.
 */
package com.opera.android.downloads;

class PCSDownloadManager$QueryCloudDownloadTask implements Runnable {
	final PCSDownloadManager manager;
	final PCSDownload download;

	PCSDownloadManager$QueryCloudDownloadTask(PCSDownloadManager manager, PCSDownload download) {
		this.manager = manager;
		this.download = download;
	}

	@Override
	public void run() {
		manager.queryCloudTask(download);
	}
}
