/*
 * Subscriber that the manager's constructor registers on the main event group. A connectivity
 * event that reports both success and a connection runs the tasks waiting for network. A failed
 * login without the showError flag shows an authorization failure toast.
 */
package com.opera.android.downloads;

import android.widget.Toast;

import com.opera.android.ConnectivityChangedEvent;
import com.opera.android.OpThemedToast;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

class PCSDownloadManager$EventHandler {
	final PCSDownloadManager manager;

	PCSDownloadManager$EventHandler(PCSDownloadManager manager) {
		this.manager = manager;
	}

	@SuppressWarnings("unused")
	public void onConnectivityChanged(ConnectivityChangedEvent event) {
		if(event.success && event.connected) {
			manager.runNetworkWaitTasks();
		}

	}

	@SuppressWarnings("unused")
	public void onLoginFinished(PCSLoginFinishedEvent event) {
		if(!event.success && !event.showError) {
			OpThemedToast.makeText(SystemUtil.getMainActivity(), R.string.share_auth_failed, Toast.LENGTH_SHORT).show();
		}
	}
}
