/*
 * Builds an upgrade session from an update response and keeps it on disk as JSON so a download can
 * go on across restarts. The constructor picks a session type and one download URL and size from
 * the APK, core and diff entries in the response, taking the core upgrade state from
 * LibraryManager into account. save writes every field, stores the DownloadSession in its own file
 * and records that file's path; load reverses this through a private constructor that leaves
 * defaults for absent keys. canResume decides whether a loaded session may continue, and
 * deleteFiles removes the download data together with its session file.
 */
package com.opera.android.upgrade_manager;

import android.content.Context;
import android.text.TextUtils;

import com.opera.android.library_manager.LibraryManager;
import com.opera.android.utilities.DownloadSession;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.File;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

class UpgradeSession {
	private static final String FILENAME = "drarino_upgrade_download.session";

	int requestType;
	/**
	 * Installed version name when the session was built; canResume requires that it still matches
	 * the running app.
	 */
	String appVersion;
	long packageTime;
	String requestedAbi;

	/**
	 * Stays NONE when the response is null or offers nothing usable, and canResume then refuses to
	 * continue.
	 */
	UpgradeSession$SessionType sessionType = UpgradeSession$SessionType.NONE;

	// Response information
	String newAppVersion;
	String newCoreVersion;
	String newCoreId;
	String releaseNotes;
	boolean forced;

	String apkName;
	String diffName;
	String coreName;
	String url;
	long size;

	DownloadSession downloadSession;

	int pausedBy = 0;
	/**
	 * The isDownloadType helpers test it only against 0, 1 and 2; save and load carry it as a
	 * plain int.
	 */
	int downloadType;
	/**
	 * The file in which the download session is kept.
	 */
	File downloadFile;

	boolean checkDisabled;
	long lastResumeCheckTime;
	int status = 0;

	boolean isCoreSession() {
		// APK_AND_DIFF counts as an APK session, not a core one, so isCoreSession and isApkSession
		// never hold together.
		return sessionType == UpgradeSession$SessionType.CORE_ONLY || sessionType == UpgradeSession$SessionType.DIFF_ONLY;
	}

	boolean isDiffOnly() {
		return sessionType == UpgradeSession$SessionType.DIFF_ONLY;
	}

	boolean isApkSession() {
		return sessionType == UpgradeSession$SessionType.APK_ONLY || sessionType == UpgradeSession$SessionType.APK_AND_DIFF;
	}

	boolean isDownloadTypeNone() {
		return downloadType == 0;
	}

	boolean isDownloadTypeOne() {
		return downloadType == 1;
	}

	boolean isDownloadTypeTwo() {
		return downloadType == 2;
	}

	/**
	 * Used only by load, so every field starts at its declared default before the JSON values are
	 * applied.
	 */
	private UpgradeSession() {
	}

	UpgradeSession(Context context, String abi, UpdateResponse response, int requestType) {
		// With a null response every field keeps its default, including the NONE session type.
		if (response == null) {
			return;
		}

		this.requestType = requestType;

		appVersion = SystemUtil.getPackageInfo(context).versionName;
		packageTime = SystemUtil.getPackageTime(context);

		UpdateResponse$FileInfo apk = response.getApkInfo();
		UpdateResponse$FileInfo core = response.getCoreInfo();
		UpdateResponse$FileInfo responseDiff = response.getDiffInfo();
		UpdateResponse$FileInfo diff = null;

		// Core and diff are chosen together: if core upgrades are disabled, or there is no APK and
		// a core upgrade is pending, core is dropped and the diff stays null; otherwise the
		// response diff is kept alongside core.
		if (LibraryManager.getInstance().isCoreUpgradeDisabled()) {
			core = null;
		} else if (apk == null && LibraryManager.getInstance().isCoreUpgradePending()) {
			core = null;
		} else {
			diff = responseDiff;
		}

		requestedAbi = abi;

		releaseNotes = response.releaseNotes;

		// If APK is available, update APK.
		if (apk != null) {
			forced = apk.forced;
			newAppVersion = apk.version;
			apkName = apk.name;

			// If Apk is available and DIFF is also available, update Apk and CORE using DIFF.
			if (diff != null && response.combinedUrl != null) {
				sessionType = UpgradeSession$SessionType.APK_AND_DIFF;
				url = response.combinedUrl;
				size = response.combinedSize;
				newCoreVersion = diff.version;
				newCoreId = diff.id;
				diffName = diff.name;
			} else { // Update APK only if DIFF is not available.
				sessionType = UpgradeSession$SessionType.APK_ONLY;
				url = apk.url;
				size = apk.size;
			}
			// If Apk is not available and DIFF is available, update CORE using DIFF.
		} else if (diff != null) {
			forced = diff.forced;
			sessionType = UpgradeSession$SessionType.DIFF_ONLY;
			url = diff.url;
			size = diff.size;
			newCoreVersion = diff.version;
			diffName = diff.name;
			// If APP, DIFF are not available, and only CORE is available, update CORE.
		} else if (core != null) {
			forced = core.forced;
			sessionType = UpgradeSession$SessionType.CORE_ONLY;
			url = core.url;
			size = core.size;
			newCoreVersion = core.version;
			newCoreId = core.id;
			coreName = core.name;
		}
	}

	/**
	 * Returns whether both refer to the same session: the same object, or
	 * sessions of the same type for the same app and core versions.
	 */
	static boolean isSameSession(UpgradeSession session1, UpgradeSession session2) {
		// Two nulls are the same session, and exactly one null never is.
		return session1 == session2 ||
			   (session1 != null && session2 != null &&
				session1.sessionType == session2.sessionType &&
				TextUtils.equals(session1.newAppVersion, session2.newAppVersion) &&
				TextUtils.equals(session1.newCoreVersion, session2.newCoreVersion) &&
				TextUtils.equals(session1.newCoreId, session2.newCoreId));
	}

	static UpgradeSession load(Context context, File file) {
		try {
			// Reads with the default charset, as save writes. A NullPointerException or
			// JSONException here yields null rather than a partial session.
			JSONObject json = new JSONObject(FileUtils.readFile(file, Charset.defaultCharset()));

			UpgradeSession session = new UpgradeSession();
			// Each field is set only when its key is present and not null. save drops keys whose
			// value is null, because org.json's put with a null value removes the mapping.
			if (!json.isNull("type"))
				session.sessionType = UpgradeSession$SessionType.valueOf(json.getString("type"));
			if (!json.isNull("status")) {
				session.status = json.getInt("status");
				if (session.status == 1) {
					// A session saved with status 1 is restored as status 2, paused by 1.
					session.status = 2;
					session.pausedBy = 1;
				}
			}
			if (!json.isNull("downloadType"))
				session.downloadType = json.getInt("downloadType");
			if (!json.isNull("appVersion"))
				session.appVersion = json.getString("appVersion");
			if (!json.isNull("packageTime"))
				session.packageTime = json.getLong("packageTime");
			if (!json.isNull("requestedAbi"))
				session.requestedAbi = json.getString("requestedAbi");
			if (!json.isNull("newAppVersion"))
				session.newAppVersion = json.getString("newAppVersion");
			if (!json.isNull("newCoreVersion"))
				session.newCoreVersion = json.getString("newCoreVersion");
			if (!json.isNull("newCoreId"))
				session.newCoreId = json.getString("newCoreId");
			if (!json.isNull("releaseNotes"))
				session.releaseNotes = json.getString("releaseNotes");
			if (!json.isNull("apkName"))
				session.apkName = json.getString("apkName");
			if (!json.isNull("diffName"))
				session.diffName = json.getString("diffName");
			if (!json.isNull("coreName"))
				session.coreName = json.getString("coreName");
			if (!json.isNull("downloadSession")) {
				// The DownloadSession lives in a separate file whose absolute path save recorded,
				// so it is reloaded from there.
				String sessionPath = json.getString("downloadSession");
				if (sessionPath != null) {
					session.downloadFile = new File(sessionPath);
					session.downloadSession = DownloadSession.load(session.downloadFile);
				}
			}
			if (!json.isNull("url"))
				session.url = json.getString("url");
			if (!json.isNull("size"))
				session.size = json.getLong("size");

			// Read after status, so a stored pausedBy overrides the 1 set above. save always
			// writes pausedBy, so for files written by save the stored value wins.
			if (!json.isNull("pausedBy"))
				session.pausedBy = json.getInt("pausedBy");

			if (!json.isNull("checkDisabled"))
				session.checkDisabled = json.getBoolean("checkDisabled");
			if (!json.isNull("lastResumeCheckTime"))
				session.lastResumeCheckTime = json.getLong("lastResumeCheckTime");

			return session;
		} catch (NullPointerException e) {
			return null;
		} catch (JSONException e) {
			return null;
		}
	}

	boolean canResume(Context context) {
		// All five conditions must hold: unchanged app version name, a real session type, no
		// pending core upgrade for core sessions, a DownloadSession, and at least one downloaded
		// byte.
		return TextUtils.equals(SystemUtil.getPackageInfo(context).versionName, appVersion) &&
			   sessionType != UpgradeSession$SessionType.NONE &&
			   (!isCoreSession() || !LibraryManager.getInstance().isCoreUpgradePending()) &&
			   downloadSession != null &&
			   downloadSession.getDownloadedSize() > 0;
	}

	boolean save(Context context, File file) {
		JSONObject json = new JSONObject();

		try {
			json.put("type", sessionType.toString());
			json.put("status", status);
			json.put("downloadType", downloadType);
			json.put("appVersion", appVersion);
			json.put("packageTime", packageTime);
			json.put("requestedAbi", requestedAbi);
			json.put("newAppVersion", newAppVersion);
			json.put("newCoreVersion", newCoreVersion);
			json.put("newCoreId", newCoreId);
			json.put("releaseNotes", releaseNotes);
			json.put("apkName", apkName);
			json.put("diffName", diffName);
			json.put("coreName", coreName);

			if (downloadSession != null) {
				// The first save without a known download file puts it under the app's files
				// directory with FILENAME, and later saves reuse that same file.
				if (downloadFile == null)
					downloadFile = new File(context.getFilesDir(), FILENAME);
				downloadSession.save(downloadFile);
				json.put("downloadSession", downloadFile.getAbsolutePath());
			}

			json.put("url", url);
			json.put("size", size);

			json.put("pausedBy", pausedBy);

			json.put("checkDisabled", checkDisabled);
			json.put("lastResumeCheckTime", lastResumeCheckTime);

			// If the write fails, the target file is deleted and false is returned; a
			// JSONException also ends in false.
			if (!FileUtils.writeFile(json.toString(), file, Charset.defaultCharset())) {
				file.delete();
			} else {
				return true;
			}
		} catch (JSONException e) {}

		return false;
	}

	void deleteFiles() {
		// Removes the download session's own data first, then the file it was saved to.
		if (downloadSession != null) {
			downloadSession.delete();
		}
		if (downloadFile != null) {
			downloadFile.delete();
		}
	}
}
