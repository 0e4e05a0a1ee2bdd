/*
 * Stores upgrade scheduling and the last seen version code in the private
 * "drarino_upgrade_settings" preferences, through a lazily created single instance.
 */
package com.opera.android.upgrade_manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.android.utilities.SystemUtil;

public class UpgradeSettings {

	private static UpgradeSettings instance;

	static UpgradeSettings getInstance() {
		if (instance == null) {
			instance = new UpgradeSettings();
		}
		return instance;
	}

	private UpgradeSettings() {}

	private Context context;

	/**
	 * Must be called before any preference method, since getPreferences reads this context.
	 */
	void setContext(Context context) {
		this.context = context;
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences("drarino_upgrade_settings", Context.MODE_PRIVATE);
	}

	private SharedPreferences.Editor getEditor() {
		return getPreferences().edit();
	}

	public boolean isEnabled() {
		return false;
	}

	boolean isCheckDue() {
		// The Long.MAX_VALUE default means no check is due until scheduleCheck has run; after
		// scheduleCheck(60000) at time T, the check becomes due once the clock passes T + 60000.
		return System.currentTimeMillis() > getPreferences().getLong("scheduled_check", Long.MAX_VALUE);
	}

	void scheduleCheck(long timeout) {
		getEditor().putLong("scheduled_check", System.currentTimeMillis() + timeout).apply();
	}

	boolean isFirstRun() {
		// A saved code of 0, which is also the default when nothing was saved, counts as first
		// run.
		return getSavedVersionCode() == 0;
	}

	boolean isVersionChanged() {
		// Always false on first run, so the first launch is never reported as a version change.
		return !isFirstRun() && getSavedVersionCode() != SystemUtil.getPackageInfo(context).versionCode;
	}

	void saveVersionCode() {
		getEditor().putInt("version_code", SystemUtil.getPackageInfo(context).versionCode).apply();
	}

	private int getSavedVersionCode() {
		return getPreferences().getInt("version_code", 0);
	}
}
