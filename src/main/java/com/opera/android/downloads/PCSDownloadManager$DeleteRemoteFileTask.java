/*
 * Queued Runnable that reruns deleteFile for one file after authorization; deleteFile does nothing
 * if the file has left the list.
 */
package com.opera.android.downloads;

class PCSDownloadManager$DeleteRemoteFileTask implements Runnable {
	final PCSDownloadManager manager;
	final PCSDownload file;

	PCSDownloadManager$DeleteRemoteFileTask(PCSDownloadManager manager, PCSDownload file) {
		this.manager = manager;
		this.file = file;
	}

	@Override
	public void run() {
		manager.deleteFile(file);
	}
}
