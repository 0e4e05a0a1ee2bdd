/*
 * One polling step: it queries each active cloud download, then schedules itself again one second
 * later while any remain. Once cloudDownloads is empty it clears progressPolling, so a later
 * submission can start a new chain.
 */
package com.opera.android.downloads;

import java.util.Iterator;

class PCSDownloadManager$CloudDownloadsProgressUpdateTask implements Runnable {
	final PCSDownloadManager manager;

	PCSDownloadManager$CloudDownloadsProgressUpdateTask(PCSDownloadManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		manager.progressPolling = true;
		Iterator it = manager.cloudDownloads.iterator();

		while(it.hasNext()) {
			PCSDownload d = (PCSDownload)it.next();
			manager.queryCloudTask(d);
		}

		if(!manager.cloudDownloads.isEmpty()) {
			PCSDownloadManager.access$1300(manager, 1000L);
		} else {
			manager.progressPolling = false;
		}

	}
}
