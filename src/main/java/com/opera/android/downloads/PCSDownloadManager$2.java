/*
 * Receives the OAuth login dialog's result. A non-null auth code is exchanged for tokens.
 * Otherwise a failed login is posted with the error flag passed through, and all pending queues
 * are dropped.
 */
package com.opera.android.downloads;

import com.opera.android.EventDispatcher;

class PCSDownloadManager$2 implements PCSDownloadManager$PCSOauthLoginCallback {
	final PCSDownloadManager manager;

	PCSDownloadManager$2(PCSDownloadManager manager) {
		this.manager = manager;
	}

	@Override
	public void onResult(String authCode, boolean showLoadFailedMsg) {
		if(authCode != null) {
			PCSDownloadManager.access$1800(manager, authCode);
		} else {
			EventDispatcher.post(new PCSLoginFinishedEvent(false, showLoadFailedMsg));
			manager.clearPendingTasks();
		}

	}
}
