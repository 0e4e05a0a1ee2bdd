/*
 * Parses the quota response and caches the quota and used values on the manager, so queryQuota can
 * answer later calls without a request until reset. A parse failure reports error -1 to the
 * listener; transport failures reach it through the base class.
 */
package com.opera.android.downloads;

import org.json.JSONException;
import org.json.JSONObject;

class PCSDownloadManager$17 extends PCSDownloadManager$HttpRequestListener {
	final PCSDownloadManager manager;
	final PCSDownloadManager$GetQuotaListener listener;

	PCSDownloadManager$17(PCSDownloadManager manager, PCSDownloadManager$WebApiBaseListener baseListener, PCSDownloadManager$GetQuotaListener listener) {
		super(manager, baseListener);
		this.manager = manager;
		this.listener = listener;
	}

	@Override
	public void onResponse(byte[] arrayOfByte, int offset, int length) {
		try {
			String str = new String(arrayOfByte, offset, length);
			JSONObject j = new JSONObject(str);
			manager.quota = j.getLong("quota");
			manager.quotaUsed = j.getLong("used");
			listener.onQuota(manager.quota, manager.quotaUsed);
		} catch (JSONException e) {
			listener.onError(-1, "payload broken");
		}

	}
}
