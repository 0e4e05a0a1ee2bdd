/*
 * Holds a failed download as JSON with sourceUrl, path and contentLength keys; the manager uses it
 * to store the failed list in shared preferences and read it back.
 */
package com.opera.android.downloads;

import org.json.JSONException;
import org.json.JSONObject;

class PCSDownloadManager$DownloadInfo {
	private String sourceUrl;
	private String path;
	private long contentLength;

	/**
	 * Missing or null keys leave the fields at null or 0. A value of the wrong type makes it
	 * return null.
	 */
	static PCSDownloadManager$DownloadInfo fromJson(JSONObject jsonObj) {
		PCSDownloadManager$DownloadInfo info = new PCSDownloadManager$DownloadInfo();

		try {
			if(!jsonObj.isNull("sourceUrl")) {
				info.sourceUrl = jsonObj.getString("sourceUrl");
			}

			if(!jsonObj.isNull("path")) {
				info.path = jsonObj.getString("path");
			}

			if(!jsonObj.isNull("contentLength")) {
				info.contentLength = jsonObj.getLong("contentLength");
			}
		} catch (JSONException e) {
			assert false;

			info = null;
		}

		return info;
	}

	private PCSDownloadManager$DownloadInfo() {
	}

	PCSDownloadManager$DownloadInfo(String sourceUrl, String path, long contentLength) {
		this.sourceUrl = sourceUrl;
		this.path = path;
		this.contentLength = contentLength;
	}

	String getSourceUrl() {
		return this.sourceUrl;
	}

	String getPath() {
		return this.path;
	}

	long getContentLength() {
		return this.contentLength;
	}

	/**
	 * All three keys are written. With org.json a null string value removes the key, and fromJson
	 * reads an absent key back as null.
	 */
	JSONObject toJson() {
		JSONObject obj = new JSONObject();

		try {
			obj.put("sourceUrl", this.sourceUrl);
			obj.put("path", this.path);
			obj.put("contentLength", this.contentLength);
		} catch (JSONException e) {
			assert false;
		}

		return obj;
	}
}
