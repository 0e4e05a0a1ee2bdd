package unnamed;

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

/**
 * Persisted record of one upgrade check and its download. save() writes it to a JSON status file
 * and load() rebuilds it from that file.
 */
class UpgradeInfo2 {
	public static enum UpgradeType {
		/** No upgrade available. */
		NONE,
		/** Opera APK upgrade available. */
		APK_ONLY,
		/** Opera core library upgrade available. */
		CORE_ONLY,
		/** Opera core library incremental upgrade available. */
		DIFF_ONLY,
		/** Opera APK upgrade and core library incremental upgrade available. */
		APK_AND_DIFF
	}
	
	/** Last requested upgrade type. */
	UpgradeType type = UpgradeType.NONE;
	static final int STATUS_NONE = 0;
	static final int STATUS_DOWNLOADING = 1;
	static final int STATUS_PAUSED = 2;
	static final int STATUS_DOWNLOADED = 3;

	/** Last or current download status. */
	int status = STATUS_NONE;
	/** Last download type. */
	int downloadType;
	/** Last requested upgrade request code. */
	int requestCode;
	/** Current application version name. */
	String appVersion;
	/** Current system package installation time. */
	long packageTime;
	/** Requested abi. */
	String requestedAbi;
	/** <code>true</code> if APK or core library is mandatory. */
	boolean mandatory;
	
	/** New application version name. */
	String newAppVersion;
	/** New core library version. */
	String newCoreVersion;
	/** New core library ID. */
	String newCoreId;
	/** New application release notes. */
	String releaseNotes;
	
	/** Application package file name. */
	String apkName;
	/** Core library incremental diff file name. */
	String diffName;
	/** Core library package file name. */
	String coreName;

	/** Current download session. */
	DownloadSession downloadSession;
	/** Active download session file. */
	File downloadSessionFile;
	
	/** The server lets the download start by itself on Wi-Fi. */
	boolean autoDownload;

	/** Download URL. */
	String url;
	/** Download size. */
	long size;
	
	/** The source which pauses current download. */
	int pausedBy;
	/** Whether resume checks should be disabled. */
	boolean checkDisabled;
	/** The last time of resume check. */
	long lastResumeCheckTime;
	
	private UpgradeInfo2() {
	}
	
	/**
	 * A null info leaves the object at its defaults, so type stays NONE. The app version and
	 * package time are taken now so that canResume() can later reject a resume if the app changed
	 * in between.
	 */
	UpgradeInfo2(Context context, String abi, UpgradeInfo info, int code) {
		if (info == null)
			return;
		
		// Remember version when check is done.
		requestCode = code;
		appVersion = SystemUtil.getPackageInfo(context).versionName;
		packageTime = SystemUtil.getPackageTime(context);
		
		// Select parts for install and download.
		UpgradeInfo.Part apkPart = info.getApkPart();
		UpgradeInfo.Part corePart = info.getCorePart();
		UpgradeInfo.Part diffPart = info.getDiffPart();
		UpgradeInfo.Part downloadPart = null;
		// If the library is installed, or there is no APK and the core is already prepared, both
		// core and diff are dropped and downloadPart stays null. Otherwise the diff is the
		// download candidate and the full core is kept only as a fallback.
		if (LibraryManager.getInstance().isLibraryInstalled()
				|| apkPart == null && LibraryManager.getInstance().isCorePrepared()) {
			// Neither the core nor the diff part is used.
			corePart = null;
		} else {
			downloadPart = diffPart;
		}
		
		// Fill common data.
		requestedAbi = abi;
		releaseNotes = info.releaseNotes;
		autoDownload = info.autoDownload;

		// Fill part data.
		if (apkPart != null) {
			mandatory = apkPart.mandatory;
			newAppVersion = apkPart.version;
			apkName = apkPart.fileName;
			
			// The APK and the diff are combined only when a combined URL is given. Without one,
			// only the APK is taken and the diff is ignored.
			if (downloadPart != null && info.combinedUrl != null) {
				type = UpgradeType.APK_AND_DIFF;
				
				url = info.combinedUrl;
				size = info.combinedSize;
				newCoreVersion = downloadPart.version;
				newCoreId = downloadPart.id;
				diffName = downloadPart.fileName;
			} else {
				type = UpgradeType.APK_ONLY;
				
				url = apkPart.url;
				size = apkPart.size;
			}
		} else if (downloadPart != null) {
			mandatory = downloadPart.mandatory;
			type = UpgradeType.DIFF_ONLY;
			
			url = downloadPart.url;
			size = downloadPart.size;
			newCoreVersion = downloadPart.version;
			newCoreId = downloadPart.id;
			diffName = downloadPart.fileName;
		} else if (corePart != null) {
			mandatory = corePart.mandatory;
			type = UpgradeType.CORE_ONLY;
			
			url = corePart.url;
			size = corePart.size;
			newCoreVersion = corePart.version;
			newCoreId = corePart.id;
			coreName = corePart.fileName;
		}
	}

	/**
	 * Returns false if building the JSON fails or the write fails. A failed write deletes the
	 * status file so that a partial file is never loaded later.
	 */
	boolean save(Context context, File statusFile) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("type", type.toString());
			jsonObject.put("status", status);
			jsonObject.put("downloadType", downloadType);
			
			jsonObject.put("appVersion", appVersion);
			jsonObject.put("packageTime", packageTime);
			jsonObject.put("requestedAbi", requestedAbi);
			
			jsonObject.put("newAppVersion", newAppVersion);
			jsonObject.put("newCoreVersion", newCoreVersion);
			jsonObject.put("newCoreId", newCoreId);
			jsonObject.put("releaseNotes", releaseNotes);

			jsonObject.put("apkName", apkName);
			jsonObject.put("diffName", diffName);
			jsonObject.put("coreName", coreName);

			// The session is saved to its own file first, and only then is its path stored, so
			// load() can reopen the session from that path.
			if (downloadSession != null) {
				if (downloadSessionFile == null)
					downloadSessionFile = new File(context.getFilesDir(), "drarino_upgrade_download.session");
				downloadSession.save(downloadSessionFile);
				jsonObject.put("downloadSession", downloadSessionFile.getAbsolutePath());
			}
			
			jsonObject.put("url", url);
			jsonObject.put("size", size);
			
			jsonObject.put("pausedBy", pausedBy);
			jsonObject.put("checkDisabled", checkDisabled);
			jsonObject.put("lastResumeCheckTime", lastResumeCheckTime);

			if (FileUtils.writeString(jsonObject.toString(), statusFile, Charset.defaultCharset()))
				return true;
			else
				statusFile.delete();
		} catch (JSONException e) {}
		return false;
	}
	
	/**
	 * Returns null when the file cannot be read or parsed as JSON. A missing or null key leaves
	 * the field at its default.
	 */
	static UpgradeInfo2 load(Context context, File statusFile) {
		try {
			String jsonString = FileUtils.readString(statusFile, Charset.defaultCharset());
			JSONObject jsonObject = new JSONObject(jsonString);
			UpgradeInfo2 upgrade = new UpgradeInfo2();
			if (!jsonObject.isNull("type"))
				upgrade.type = UpgradeType.valueOf(jsonObject.getString("type"));
			if (!jsonObject.isNull("status")) {
				upgrade.status = jsonObject.getInt("status");
				// A download that was running is restored as paused.
				if (upgrade.status == 1) {
					upgrade.status = 2;
					upgrade.pausedBy = 1;
				}
			}
			if (!jsonObject.isNull("downloadType"))
				upgrade.downloadType = jsonObject.getInt("downloadType");
			
			if (!jsonObject.isNull("appVersion"))
				upgrade.appVersion = jsonObject.getString("appVersion");
			if (!jsonObject.isNull("packageTime"))
				upgrade.packageTime = jsonObject.getLong("packageTime");
			if (!jsonObject.isNull("requestedAbi"))
				upgrade.requestedAbi = jsonObject.getString("requestedAbi");
			
			if (!jsonObject.isNull("newAppVersion"))
				upgrade.newAppVersion = jsonObject.getString("newAppVersion");
			if (!jsonObject.isNull("newCoreVersion"))
				upgrade.newCoreVersion = jsonObject.getString("newCoreVersion");
			if (!jsonObject.isNull("newCoreId"))
				upgrade.newCoreId = jsonObject.getString("newCoreId");
			if (!jsonObject.isNull("releaseNotes"))
				upgrade.releaseNotes = jsonObject.getString("releaseNotes");

			if (!jsonObject.isNull("apkName"))
				upgrade.apkName = jsonObject.getString("apkName");
			if (!jsonObject.isNull("diffName"))
				upgrade.diffName = jsonObject.getString("diffName");
			if (!jsonObject.isNull("coreName"))
				upgrade.coreName = jsonObject.getString("coreName");

			if (!jsonObject.isNull("downloadSession")) {
				String sessionFile = jsonObject.getString("downloadSession");
				if (sessionFile != null) {
					upgrade.downloadSessionFile = new File(sessionFile);
					upgrade.downloadSession = DownloadSession.load(upgrade.downloadSessionFile);
				}
			}
			
			if (!jsonObject.isNull("url"))
				upgrade.url = jsonObject.getString("url");
			if (!jsonObject.isNull("size"))
				upgrade.size = jsonObject.getLong("size");

			// This is read after status, so a saved pausedBy overrides the value set when a
			// running download is restored.
			if (!jsonObject.isNull("pausedBy"))
				upgrade.pausedBy = jsonObject.getInt("pausedBy");
			if (!jsonObject.isNull("checkDisabled"))
				upgrade.checkDisabled = jsonObject.getBoolean("checkDisabled");
			if (!jsonObject.isNull("lastResumeCheckTime"))
				upgrade.lastResumeCheckTime = jsonObject.getLong("lastResumeCheckTime");
			
			return upgrade;
		} catch (NullPointerException | JSONException e) {}
		
		return null;
	}
	
	/**
	 * downloadType codes: 0 is the app, 1 is the diff, 2 is the full core.
	 */
	boolean isAppDownload() {
		return downloadType == 0;
	}
	
	boolean isDiffDownload() {
		return downloadType == 1;
	}
	
	boolean isCoreDownload() {
		return downloadType == 2;
	}

	boolean hasApk() {
		return type == UpgradeType.APK_ONLY || type == UpgradeType.APK_AND_DIFF;
	}

	/**
	 * This covers DIFF_ONLY but not APK_AND_DIFF, whose diff travels with the APK.
	 */
	boolean hasCore() {
		return type == UpgradeType.CORE_ONLY || type == UpgradeType.DIFF_ONLY;
	}

	boolean isDiffOnly() {
		return type == UpgradeType.DIFF_ONLY;
	}

	/** Only a core diff is offered, which may be fetched without asking. */
	boolean canAutoDownloadCore() {
		return isDiffOnly();
	}

	/**
	 * Checks whether upgrade can be resumed.
	 * 
	 * @param context - context.
	 * @return <code>true</code> if upgrade can be resumed.
	 */
	boolean canResume(Context context) {
		// Do not resume if the application version has changed.
		if (!TextUtils.equals(SystemUtil.getPackageInfo(context).versionName, appVersion))
			return false;
		
		// Do not resume download without upgrade.
		if (type == UpgradeType.NONE)
			return false;
		
		// Do not resume core download if core has already been prepared for install.
		if (hasCore() && LibraryManager.getInstance().isCorePrepared())
			return false;
		
		// A resume needs a session that has already received bytes. A session with zero bytes
		// starts over instead.
		if (downloadSession == null)
			return false;
		
		return downloadSession.getDownloadedSize() > 0;
	}
	
	/**
	 * Stops the session and removes its file. The fields are left as they are.
	 */
	void cancelDownload() {
		if (downloadSession != null)
			downloadSession.delete();
		if (downloadSessionFile != null)
			downloadSessionFile.delete();
	}

	/**
	 * Checks whether both <code>info1</code> and <code>info2</code> have
	 * same upgrades.
	 * 
	 * @param info1 - upgrade to check.
	 * @param info2 - another upgrade to check.
	 * @return <code>true</code> if both <code>info1</code> and
	 *         <code>info2</code> have same upgrades.
	 */
	static boolean isSameUpgrade(UpgradeInfo2 info1, UpgradeInfo2 info2) {
		// Upgrades are equal when their type, new app version, core version and core ID all match.
		// URL, size and status are ignored.
		if (info1 == info2)
			return true;
		else if (info1 == null || info2 == null)
			return false;
		else
			return
				info1.type == info2.type &&
				TextUtils.equals(info1.newAppVersion, info2.newAppVersion) &&
				TextUtils.equals(info1.newCoreVersion, info2.newCoreVersion) &&
				TextUtils.equals(info1.newCoreId, info2.newCoreId);
	}
}
