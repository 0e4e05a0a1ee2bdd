/*
 * Keeps small string settings in three places at once: a file in a hidden directory on external
 * storage, a SharedPreferences file named after the key, and a Settings.System entry whose name
 * includes the package. Each copy is stored with a checksum from computeChecksum, and a copy whose
 * checksum does not match is ignored. Reads try system settings, then preferences, then the file,
 * and getString writes whatever it finds back to all three, so one surviving copy refills the
 * others. Typed getters and setters convert to and from this string form, and clearAll erases the
 * keys in clearableKeys from all three stores.
 */
package com.opera.android.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.SystemUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class PersistentSettingManager {
    /**
     * Only these three keys are erased by clearAll; the first channel ID and first install time
     * are not in the set and survive it.
     */
    private static Set<String> clearableKeys = new HashSet<String>() {
        private static final long serialVersionUID = 1;

        {
            add("show_screenlock_message");
            add("show_system_notification_bar_message");
            add("first_launch");
        }
    };

    public static boolean getBoolean(String key, boolean def) {
        String val = getString(key);
        // An absent or empty value gives def; any other text that isn't "true", ignoring case,
        // reads as false.
        return !TextUtils.isEmpty(val) ? Boolean.valueOf(val).booleanValue() : def;
    }

    public static void setBoolean(String key, boolean val) {
        persistBoolean(key, val);
    }

    private static void persistBoolean(String key, boolean val) {
        writeValue(SystemUtil.getContext(), key, val ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
    }

    public static int getInt(String key, int def) {
        String val = getString(key);
        // Text that isn't a decimal int makes Integer.valueOf throw NumberFormatException, which
        // is not caught here.
        return !TextUtils.isEmpty(val) ? Integer.valueOf(val).intValue() : def;
    }

    public static void setInt(String key, int val) {
        persistInt(key, val);
    }

    public static void persistInt(String key, int val) {
        writeValue(SystemUtil.getContext(), key, Integer.toString(val));
    }

    public static String getString(String key) {
        Context context = SystemUtil.getContext();
        String val = readValue(context, key);
        // Writing back the value that was found refills any store that had lost it or held a bad
        // checksum. A null result writes nothing.
        if (val != null) {
            writeValue(context, key, val);
        }
        return val;
    }

    private static void persistString(String key, String val) {
        writeValue(SystemUtil.getContext(), key, val);
    }

    /**
     * When the stores disagree, the system setting wins over preferences, and preferences win over
     * the file.
     */
    private static String readValue(Context context, String key) {
        String val = readFromSettings(context, key);
        if (val == null) {
            val = readFromPrefs(context, key);
            if (val == null) {
                return readFromFile(context, key);
            }
        }
        return val;
    }

    /**
     * Each store is written even if an earlier one failed, because file and settings errors are
     * caught inside their helpers.
     */
    private static void writeValue(Context context, String key, String val) {
        writeToFile(context, key, val);
        writeToPrefs(context, key, val);
        writeToSettings(context, key, val);
    }

    private static String readFromPrefs(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("CONST_" + key, 4);
        // The value and its checksum sit under the fixed keys kkk and ccc, in one preferences file
        // per setting key.
        String id = prefs.getString("kkk", null);
        String cksm = prefs.getString("ccc", null);
        if (verifyChecksum(id, cksm)) {
            return id;
        }
        return null;
    }

    private static void writeToPrefs(Context context, String key, String id) {
        SharedPreferences.Editor prefsEdit = context.getSharedPreferences("CONST_" + key, 4).edit();
        prefsEdit.putString("kkk", id);
        prefsEdit.putString("ccc", computeChecksum(id));
        prefsEdit.commit();
    }

    private static void clearPrefs(Context context, String key) {
        SharedPreferences.Editor prefsEdit = context.getSharedPreferences("CONST_" + key, 4).edit();
        prefsEdit.remove("kkk");
        prefsEdit.remove("ccc");
        prefsEdit.commit();
    }

    private static String readFromSettings(Context context, String key) {
        String id = null;
        try {
            // Value and checksum are looked up under names built by settingsKey and
            // settingsChecksumKey. Any exception leaves the result null.
            String tmpId = Settings.System.getString(context.getContentResolver(), settingsKey(context, key));
            if (verifyChecksum(tmpId, Settings.System.getString(context.getContentResolver(), settingsChecksumKey(context, key)))) {
                id = tmpId;
            }
        } catch (Exception e) {
        }
        return id;
    }

    private static void writeToSettings(Context context, String key, String id) {
        // Any exception is swallowed, such as a SecurityException when the app may not write
        // system settings, so this store can stay empty while the others are filled.
        try {
            String cksm = computeChecksum(id);
            Settings.System.putString(context.getContentResolver(), settingsKey(context, key), id);
            Settings.System.putString(context.getContentResolver(), settingsChecksumKey(context, key), cksm);
        } catch (Exception e) {
        }
    }

    private static void clearSettings(Context context, String key) {
        try {
            Settings.System.putString(context.getContentResolver(), settingsKey(context, key), null);
            Settings.System.putString(context.getContentResolver(), settingsChecksumKey(context, key), null);
        } catch (Exception e) {
        }
    }

    private static String settingsKey(Context ctx, String key) {
        // Appending the package name keeps entries of different apps apart; key first_launch in
        // package p.q gives CON_KEY_first_launchp.q.
        return "CON_KEY_" + key + ctx.getPackageName();
    }

    private static String settingsChecksumKey(Context ctx, String key) {
        return "CON_SUM_" + key + ctx.getPackageName();
    }

    private static String readFromFile(Context context, String key) {
        BufferedReader reader = null;
        String line = null;
        String line2 = null;
        try {
            // Without mounted external storage, or without the directory, the file store counts as
            // empty.
            if (!Environment.getExternalStorageState().equals("mounted")) {
                return null;
            }
            File constDir = new File(Environment.getExternalStorageDirectory(), getFileDirName(context));
            if (!constDir.exists()) {
                return null;
            }
            reader = new BufferedReader(new FileReader(new File(constDir, key)));
            // The value is on the first line and the checksum on the second. A missing file leaves
            // both lines null, so the checksum test fails and null is returned.
            line = reader.readLine();
            line2 = reader.readLine();
        } catch (FileNotFoundException e) {
            // no stored value
        } catch (IOException e2) {
            OpLog.error("PersistentSettingManager", "Reading user id from file failed", e2);
        } finally {
            IOUtils.closeQuietly(reader);
        }
        return verifyChecksum(line, line2) ? line : null;
    }

    private static void writeToFile(Context context, String key, String id) {
        BufferedWriter writer = null;
        try {
            if (!Environment.getExternalStorageState().equals("mounted")) {
                return;
            }
            File rootDir = Environment.getExternalStorageDirectory();
            File constDir = new File(rootDir, getFileDirName(context));
            if (!constDir.exists()) {
                // The result of mkdir is not checked; if it fails, opening the writer throws and
                // the error is only logged.
                constDir.mkdir();
            }
            File file = new File(constDir, key);
            // FileWriter replaces any existing contents, so each write leaves the value line
            // followed by the checksum line.
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(id);
            writer.newLine();
            writer.write(computeChecksum(id));
        } catch (IOException e) {
            OpLog.error("PersistentSettingManager", "Could not write UserID into file", e);
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    private static void deleteFile(Context context, String key) {
        if (Environment.getExternalStorageState().equals("mounted")) {
            File constDir = new File(Environment.getExternalStorageDirectory(), getFileDirName(context));
            if (constDir.exists()) {
                File file = new File(constDir, key);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    private static String getFileDirName(Context context) {
        // The leading dot hides the directory in common file listings; package p.q gives
        // .p.q.const.
        return "." + context.getPackageName() + ".const";
    }

    private static boolean verifyChecksum(String id, String checksum) {
        // A null value or checksum never verifies, which also keeps computeChecksum from being
        // given a null id.
        return id != null && checksum != null && computeChecksum(id).equals(checksum);
    }

    // String.hashCode() in the high 32 bits, OR-ed with a mixed FNV-1a hash.
    private static String computeChecksum(String id) {
        // The upper half holds String.hashCode. The loop is the FNV-1a step over the UTF-16 chars,
        // in int arithmetic where overflow wraps.
        long h = (long) id.hashCode() << 32;
        int hash = -2128831035;
        for (int i = 0; i < id.length(); i++) {
            hash = (hash ^ id.charAt(i)) * 16777619;
        }
        // These shift-and-combine steps spread the bits of the FNV result further before it is
        // merged into the lower half.
        hash += hash << 13;
        hash ^= hash >> 7;
        hash += hash << 3;
        hash ^= hash >> 17;
        hash += hash << 5;
        long data = h | hash;
        // Negative results are flipped to their positive counterpart before being written as
        // decimal text.
        if (data <= 0) {
            data = -data;
        }
        return String.valueOf(data);
    }

    public static String getFirstChannelId() {
        return getString("firstChannelID_202006");
    }

    public static void setFirstChannelId(String channelId) {
        persistString("firstChannelID_202006", channelId);
    }

    public static void recordFirstInstallTime() {
        // The install time is written only when no store holds a valid copy, so later calls keep
        // the first recorded value.
        if (TextUtils.isEmpty(getString("firstInstallTime"))) {
            persistString("firstInstallTime", DeviceInfoUtils.getFirstInstallTime(SystemUtil.getContext()));
        } else {
            OpLog.warn("PersistentSettingManager", "setRealFirstInstallTime() real first install time already set!");
        }
    }

    public static String getFirstInstallTime() {
        return getString("firstInstallTime");
    }

    public static void clearAll() {
        // Each key is removed from all three stores; errors while clearing system settings are
        // swallowed.
        for (String key : clearableKeys) {
            clearSettings(SystemUtil.getContext(), key);
            clearPrefs(SystemUtil.getContext(), key);
            deleteFile(SystemUtil.getContext(), key);
        }
    }
}
