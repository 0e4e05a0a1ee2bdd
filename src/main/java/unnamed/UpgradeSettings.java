/*
 * Keeps upgrade-check timing and the last seen app version code in a named preference store
 * through a lazily created singleton. init must run before any other method, because each one
 * reads or writes through the static prefs it creates.
 */
package unnamed;

import android.content.Context;

import com.opera.android.utilities.PreferenceManager;
import com.opera.android.utilities.SystemUtil;

public class UpgradeSettings {
	private static PreferenceManager prefs;
	
	private Context context;
	private static UpgradeSettings instance;
	
	static UpgradeSettings getInstance() {
		if (instance == null) {
			instance = new UpgradeSettings();
		}
		return instance;
	}

	private UpgradeSettings() {
		
	}
	
	void init(Context context) {
		this.context = context;
		prefs = new PreferenceManager("drarino_upgrade_settings", this.context);
	}
	
	/**
	 * Checks whether version check is time.
	 * 
	 * @return <code>true</code> if check should be done.
	 */
	boolean shouldCheckUpdate() {
		// A stored time of zero or less means no check was ever scheduled, so the first call only
		// schedules one 259200000 ms ahead and reports false.
		long checkTime = prefs.getLong("scheduled_check", 0L);
		if (checkTime <= 0) {
			scheduleCheck(259200000L);
			return false;
		} else {
			return System.currentTimeMillis() > checkTime;
		}
	}
	
	void scheduleCheck(long interval) {
		prefs.putLong("scheduled_check", System.currentTimeMillis() + interval);
	}

	private int getSavedVersionCode() {
		return prefs.getInt("version_code", 0);
	}
	
	boolean isFirstRun() {
		return getSavedVersionCode() == 0;
	}
	
	void saveVersionCode() {
		prefs.putInt("version_code", SystemUtil.getPackageInfo(context).versionCode);
	}
	
	boolean hasVersionChanged() {
		// Stays false on first run, when nothing is saved yet, so a fresh install is not treated
		// as an upgrade.
		return !isFirstRun() && getSavedVersionCode() != SystemUtil.getPackageInfo(context).versionCode;
	}
	
	public boolean isDisabled() {
		return false;
	}
}
