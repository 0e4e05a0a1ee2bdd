/*
 * Queued Runnable that repeats the quota query with reset true after authorization, so the cached
 * values are fetched again.
 */
package com.opera.android.downloads;

class PCSDownloadManager$GetQuotaTask implements Runnable {
	final PCSDownloadManager manager;
	final PCSDownloadManager$GetQuotaListener listener;

	PCSDownloadManager$GetQuotaTask(PCSDownloadManager manager, PCSDownloadManager$GetQuotaListener listener) {
		this.manager = manager;
		this.listener = listener;
	}

	@Override
	public void run() {
		manager.queryQuota(true, listener);
	}
}
