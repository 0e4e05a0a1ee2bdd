/*
 * Queued Runnable that retries resumeCloudDownload for a failed download once authorization is
 * available.
 */
package com.opera.android.downloads;

class PCSDownloadManager$ReloadCloudDownloadTask implements Runnable {
	final PCSDownloadManager manager;
	final PCSDownload download;

	PCSDownloadManager$ReloadCloudDownloadTask(PCSDownloadManager manager, PCSDownload download) {
		this.manager = manager;
		this.download = download;
	}

	@Override
	public void run() {
		manager.resumeCloudDownload(download);
	}
}
