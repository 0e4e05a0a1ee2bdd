/*
 * Hands the manager's combined list of files, active and failed downloads to a listener. It is
 * posted to the handler, so the callback runs later even when both lists are already loaded.
 */
package com.opera.android.downloads;

class PCSDownloadManager$13 implements Runnable {
	final PCSDownloadManager manager;
	final PCSDownloadManager$ListAllDownloadsListener listener;

	PCSDownloadManager$13(PCSDownloadManager manager, PCSDownloadManager$ListAllDownloadsListener listener) {
		this.manager = manager;
		this.listener = listener;
	}

	@Override
	public void run() {
		this.listener.onListed(manager.getAllDownloads());
	}
}
