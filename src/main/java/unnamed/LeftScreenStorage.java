/*
 * Stores string key/value pairs in a private SharedPreferences file, with one editor shared by all
 * writes. The night-mode key is answered from SettingsManager, not from the file. Batched writes
 * go through putValues and persist only once commit or another putValue applies the shared editor.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.SystemUtil;

public class LeftScreenStorage {
	public static final String NIGHTMODE = "nightMode";

    private final SharedPreferences prefs;
	private final SharedPreferences.Editor editor;

	private static LeftScreenStorage instance = new LeftScreenStorage();

	private LeftScreenStorage() {
		prefs = SystemUtil.getContext().getSharedPreferences("leftscreen_localstorage", Context.MODE_PRIVATE);
		editor=prefs.edit();
	}

	public static LeftScreenStorage getInstance() {
		return instance;
	}

	public String getValue(String name) {
		// Returns "on" or "off" from the live setting; a value stored under this key with putValue
		// is never read back here.
		if (NIGHTMODE.equals(name)) {
			return SettingsManager.getInstance().isNightMode() ? "on" : "off";
		}

		// Missing keys give null.
		return prefs.getString(name, null);
	}

	public void putValue(String name, String value) {
		// apply also writes anything staged by earlier putValues calls, since they share the
		// editor.
		editor.putString(name, value).apply();
	}

	/**
	 * Takes alternating names and values, so ("a","1","b","2") stages a=1 and b=2. An odd count
	 * throws before anything is staged. Returns this so commit can be chained.
	 */
	LeftScreenStorage putValues(String... strs) {
		int len = strs.length;
		if (len % 2 != 0)  {
			throw new IllegalArgumentException("strs.length should be even, now it's = " + len);
		}
		for (int i = 0 ; i < len; i+=2) {
			editor.putString(strs[i], strs[i+1]);
		}
		return this;
	}

	void commit() {
		editor.apply();
	}
}
