/*
 * Runnable posted to report a failed login: when run, it posts a PCSLoginFinishedEvent with
 * success false.
 */
package com.opera.android.downloads;

import com.opera.android.EventDispatcher;

class PCSDownloadManager$1 implements Runnable {
	final PCSDownloadManager manager;

	PCSDownloadManager$1(PCSDownloadManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		EventDispatcher.post(new PCSLoginFinishedEvent(false));
	}
}
