/*
 * Queued Runnable that sends the cloud task listing again for the same listener once authorization
 * is available or the token has been refreshed.
 */
package com.opera.android.downloads;

class PCSDownloadManager$QueryCloudDownloadsTask implements Runnable {
	final PCSDownloadManager manager;
	final PCSDownloadManager$ListAllDownloadsListener listener;

	PCSDownloadManager$QueryCloudDownloadsTask(PCSDownloadManager manager, PCSDownloadManager$ListAllDownloadsListener listener) {
		this.manager = manager;
		this.listener = listener;
	}

	@Override
	public void run() {
		PCSDownloadManager.access$2500(manager, listener);
	}
}
