/*
 * Parses the list of cloud download tasks into IN_PROGRESS PCSDownload entries with unknown size
 * (-1) and adds them to cloudDownloads. Token expiry requeues a QueryCloudDownloadsTask behind a
 * refresh.
 */
package com.opera.android.downloads;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PCSDownloadManager$16 extends PCSDownloadManager$HttpRequestListener {
	final PCSDownloadManager manager;
	final PCSDownloadManager$ListAllDownloadsListener listener;

	PCSDownloadManager$16(PCSDownloadManager manager, PCSDownloadManager$WebApiBaseListener baseListener, PCSDownloadManager$ListAllDownloadsListener listener) {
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
				PCSDownloadManager.access$1700(manager, new PCSDownloadManager$QueryCloudDownloadsTask(manager, listener));
			} else {
				JSONArray temp = j.getJSONArray("task_info");
				int size = temp.length();
				List downloads = new ArrayList();

				for(int i = 0; i < size; ++i) {
					JSONObject obj = temp.getJSONObject(i);
					// create_time is scaled by 1000, as ctime is in the file listing.
					PCSDownload d = new PCSDownload(obj.getString("source_url"),
							obj.getString("save_path"),
							obj.getLong("create_time") * 1000L, -1L, PCSDownload.Status.IN_PROGRESS);
					d.setTaskId(obj.getLong("task_id"));
					downloads.add(d);
				}

				manager.cloudDownloads.addAll(downloads);
				// Marks this half of a full refresh done, so the aggregating listener can fire
				// once files are loaded too.
				manager.cloudTasksLoaded = true;
				listener.onListed(manager.cloudDownloads);
				// Starts the one-second progress poll only if tasks exist and no poll chain is
				// already scheduled, so two chains never run side by side.
				if(manager.cloudDownloads.size() > 0 && !manager.progressPolling) {
					PCSDownloadManager.access$1300(manager, 1000L);
				}
			}
		} catch (JSONException e) {
			listener.onError(-1, "payload broken");
		}

	}
}
