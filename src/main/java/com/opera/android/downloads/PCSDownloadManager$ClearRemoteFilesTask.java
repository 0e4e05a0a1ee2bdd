/*
 * Queued Runnable that reruns clearFiles after authorization, reading the files list as it is at
 * that time.
 */
package com.opera.android.downloads;

class PCSDownloadManager$ClearRemoteFilesTask implements Runnable {
	final PCSDownloadManager manager;

	PCSDownloadManager$ClearRemoteFilesTask(PCSDownloadManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		manager.clearFiles();
	}
}
