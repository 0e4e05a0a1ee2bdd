/*
 * Queued Runnable that sends the app folder file listing again for the same listener after
 * authorization or a token refresh.
 */
package com.opera.android.downloads;

class PCSDownloadManager$QueryFilesInfoTask implements Runnable {
	final PCSDownloadManager manager;
	final PCSDownloadManager$ListAllDownloadsListener listener;

	PCSDownloadManager$QueryFilesInfoTask(PCSDownloadManager manager, PCSDownloadManager$ListAllDownloadsListener listener) {
		this.manager = manager;
		this.listener = listener;
	}

	@Override
	public void run() {
		PCSDownloadManager.access$1600(manager, listener);
	}
}
