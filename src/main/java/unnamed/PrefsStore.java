/*
 * Stores per-channel key-value settings in a private SharedPreferences file whose name is the
 * channel id plus "_cfg". Reads go straight to the preferences. Writes use apply, which updates
 * memory at once and writes to disk asynchronously.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.android.utilities.SystemUtil;


public class PrefsStore implements ChannelContract.ChannelStore {

    private SharedPreferences prefs;

    public PrefsStore(String channelId) {
        // Two stores created for the same channel id share one preferences file.
        prefs = SystemUtil.getContext().getSharedPreferences(channelId + "_cfg", Context.MODE_PRIVATE);
    }

    @Override
    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    @Override
    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    /**
     * Each put uses its own editor and applies it, so two puts are two
     * separate writes.
     */
    @Override
    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    @Override
    public void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }
}
