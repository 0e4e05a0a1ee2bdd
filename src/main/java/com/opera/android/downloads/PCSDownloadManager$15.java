/*
 * Parses the app folder listing into COMPLETED PCSDownload entries and appends them to the
 * manager's files list. Token expiry requeues a QueryFilesInfoTask behind a refresh. Otherwise
 * filesLoaded is set and the listener is called, which lets the aggregating listener fire once the
 * cloud tasks are loaded too.
 */
package com.opera.android.downloads;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PCSDownloadManager$15 extends PCSDownloadManager$HttpRequestListener {
	final PCSDownloadManager manager;
	final PCSDownloadManager$ListAllDownloadsListener listener;

	PCSDownloadManager$15(PCSDownloadManager manager, PCSDownloadManager$WebApiBaseListener baseListener, PCSDownloadManager$ListAllDownloadsListener listener) {
		super(manager, baseListener);
		this.manager = manager;
		this.listener = listener;
	}

	@Override
	public void onResponse(byte[] arrayOfByte, int offset, int length) {
		try {
			String str = new String(arrayOfByte, offset, length);
			JSONObject j = new JSONObject(str);
			if(PCSDownloadManager.access$2000(manager, j)) {
				PCSDownloadManager.access$1700(manager, new PCSDownloadManager$QueryFilesInfoTask(manager, listener));
			} else {
				// With error code 31066 the listing is skipped and files stays as it was, but
				// loading still counts as finished.
				if(j.optInt("error_code", -1) != 31066) {
					JSONArray temp = j.getJSONArray("list");
					List files = new ArrayList();
					int size = temp.length();

					for(int i = 0; i < size; ++i) {
						JSONObject obj = temp.getJSONObject(i);
						// Directories are skipped. ctime is scaled by 1000, e.g. 1700 becomes
						// 1700000.
						if(obj.getInt("isdir") == 0) {
							PCSDownload d = new PCSDownload(null, obj.getString("path"), obj.getLong("ctime") * 1000L, obj.getLong("size"), PCSDownload.Status.COMPLETED);
							// The file's fs_id is kept as its task id.
							d.setTaskId(obj.getLong("fs_id"));
							files.add(d);
						}
					}

					manager.files.addAll(files);
				}

				manager.filesLoaded = true;
				listener.onListed(manager.files);
			}
		} catch (JSONException e) {
			// Parse failures reach the listener as error -1.
			listener.onError(-1, "payload broken");
		}

	}
}
