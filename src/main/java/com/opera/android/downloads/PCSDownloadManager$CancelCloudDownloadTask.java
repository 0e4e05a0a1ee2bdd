/*
 * Queued Runnable that repeats cancelDownload for one download once authorization is available;
 * all of cancelDownload's checks run again at that point.
 */
package com.opera.android.downloads;

class PCSDownloadManager$CancelCloudDownloadTask implements Runnable {
	final PCSDownloadManager manager;
	final PCSDownload download;

	PCSDownloadManager$CancelCloudDownloadTask(PCSDownloadManager manager, PCSDownload download) {
		this.manager = manager;
		this.download = download;
	}

	@Override
	public void run() {
		manager.cancelDownload(download);
	}
}
