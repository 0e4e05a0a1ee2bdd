/*
 * Handles the access token refresh response. A new access token clears both refresh flags and runs
 * the tasks queued while waiting; the refresh token is kept as it was. A parse error shows an
 * expiry toast and logs out. A transport failure logs out without a toast.
 */
package com.opera.android.downloads;

import android.widget.Toast;

import com.opera.android.OpThemedToast;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

import org.json.JSONException;
import org.json.JSONObject;

class PCSDownloadManager$4 extends PCSDownloadManager$HttpRequestListener {
	final PCSDownloadManager manager;

	PCSDownloadManager$4(PCSDownloadManager manager, PCSDownloadManager$WebApiBaseListener listener) {
		super(manager, listener);
		this.manager = manager;
	}

	@Override
	public void onResponse(byte[] arrayOfByte, int offset, int length) {
		try {
			String str = new String(arrayOfByte, offset, length);
			JSONObject j = new JSONObject(str);
			manager.accessToken = j.getString("access_token");
			// Both flags are cleared before the replay; otherwise isAuthorized would send the
			// waiting tasks back into the queue.
			manager.refreshPending = false;
			manager.needsRefresh = false;
			manager.runAuthWaitTasks();
		} catch (JSONException e) {
			OpThemedToast.makeText(SystemUtil.getMainActivity(), R.string.pcs_expired, Toast.LENGTH_SHORT).show();
			manager.logout();
		}

	}

	@Override
	public void onFailure(int statusCode, String statusText) {
		manager.logout();
	}
}
