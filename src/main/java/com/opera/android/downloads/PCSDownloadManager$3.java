/*
 * Handles the auth-code exchange response that completes a login. On success both tokens are kept
 * in memory and in shared preferences, the download setting is switched on, a sync is flagged for
 * the next refresh, and the tasks waiting for authorization run. On a parse error or a transport
 * failure both tokens are cleared, pending tasks are dropped and a failed login is posted.
 */
package com.opera.android.downloads;

import android.content.SharedPreferences;

import com.opera.android.EventDispatcher;
import com.opera.android.settings.SettingsManager;

import org.json.JSONException;
import org.json.JSONObject;

class PCSDownloadManager$3 extends PCSDownloadManager$HttpRequestListener {
	final PCSDownloadManager manager;

	PCSDownloadManager$3(PCSDownloadManager manager, PCSDownloadManager$WebApiBaseListener listener) {
		super(manager, listener);
		this.manager = manager;
	}

	@Override
	public void onResponse(byte[] arrayOfByte, int offset, int length) {
		try {
			String str = new String(arrayOfByte, offset, length);
			JSONObject j = new JSONObject(str);
			manager.accessToken = j.getString("access_token");
			manager.refreshToken = j.getString("refresh_token");
			SharedPreferences.Editor editor = manager.prefs.edit();
			editor.putString("pcs_access_token", manager.accessToken);
			editor.putString("pcs_refresh_token", manager.refreshToken);
			editor.apply();
			// refreshPending must be cleared before runAuthWaitTasks: isAuthorized returns false
			// while it is set, so each waiting task would only queue itself again.
			manager.refreshPending = false;
			manager.syncPending = true;
			SettingsManager.getInstance().setBoolean("download_pcs", true);
			EventDispatcher.post(new PCSLoginFinishedEvent(true));
			manager.runAuthWaitTasks();
		} catch (JSONException e) {
			manager.accessToken = null;
			manager.refreshToken = null;
			manager.refreshPending = false;
			manager.clearPendingTasks();
			EventDispatcher.post(new PCSLoginFinishedEvent(false));
		}

	}

	@Override
	public void onFailure(int statusCode, String statusText) {
		manager.accessToken = null;
		manager.refreshToken = null;
		manager.refreshPending = false;
		manager.clearPendingTasks();
		EventDispatcher.post(new PCSLoginFinishedEvent(false));
	}
}
