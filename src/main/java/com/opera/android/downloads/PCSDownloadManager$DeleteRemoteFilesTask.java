/*
 * Queued Runnable that resends the batch delete for the same list of files once authorization is
 * available.
 */
package com.opera.android.downloads;

import java.util.List;

class PCSDownloadManager$DeleteRemoteFilesTask implements Runnable {
	final PCSDownloadManager manager;
	final List files;

	PCSDownloadManager$DeleteRemoteFilesTask(PCSDownloadManager manager, List files) {
		this.manager = manager;
		this.files = files;
	}

	@Override
	public void run() {
		manager.deleteRemoteFiles(files);
	}
}
