/*
 * Aggregating listener for a full refresh. Each of the two queries calls onListed, but the wrapped
 * listener gets the combined list only once filesLoaded and cloudTasksLoaded are both set. The
 * first error is forwarded once and mutes every later call.
 */
package com.opera.android.downloads;

import java.util.List;

class PCSDownloadManager$14 implements PCSDownloadManager$ListAllDownloadsListener {
	private boolean finished;
	final PCSDownloadManager manager;
	final PCSDownloadManager$ListAllDownloadsListener listener;

	PCSDownloadManager$14(PCSDownloadManager manager, PCSDownloadManager$ListAllDownloadsListener listener) {
		this.manager = manager;
		this.listener = listener;
	}

	@Override
	public void onListed(List list) {
		if(!finished && manager.filesLoaded && manager.cloudTasksLoaded) {
			manager.syncPending = false;
			listener.onListed(manager.getAllDownloads());
		}

	}

	@Override
	public void onError(int errorCode, String errorMsg) {
		if(!finished) {
			listener.onError(errorCode, errorMsg);
			finished = true;
		}

	}
}
