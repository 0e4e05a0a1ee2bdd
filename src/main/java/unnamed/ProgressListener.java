/*
 * Throttles the per-chunk progress calls from doDownload into UI updates on its DownloadAsyncTask,
 * keeping the last published time and length on that owner.
 */
package unnamed;

class ProgressListener implements DownloadTask2.ProgressCallback {
	final DownloadAsyncTask owner;

	ProgressListener(DownloadAsyncTask owner) {
		this.owner = owner;
	}

	@Override
	public void onProgress() {
		long thisTime = System.currentTimeMillis();
		long maxIntervalTime = 5000;
		long maxIncreaseLen = 500 * 1024;
		long maxPercent = 5;

		// Publishes when over 5 seconds have passed, over 500 KiB has arrived, or over 5% of a
		// known total has arrived since the last update. Example: with a total of 20 MB, last 1 MB
		// and now 2.1 MB, 1.1 MB exceeds 500 KiB.
		boolean isTimeOverInetrval = thisTime > owner.lastTime + maxIntervalTime;
		boolean isLenOverInterval = owner.task.info.file.length()
				> owner.lastLength + maxIncreaseLen;
		boolean isPerCentOverInterval =
				(owner.task.info.totalLength > 0) && ((owner.task.info.file.length() - owner.lastLength) * 100 / owner.task.info.totalLength) > maxPercent;

		if (isTimeOverInetrval || isLenOverInterval || isPerCentOverInterval) {
			owner.lastTime = thisTime;
			owner.lastLength = owner.task.info.file.length();
			owner.requestProgressUpdate();
		}
	}
}
