package com.opera.android.pushednotification;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Provide functions for other classes to get and set preference values.
 */
public class PushedNotificationPrefs {

    /**
     * A cache for this process only, null until first read or write. Writes made in another
     * process do not update it.
     */
    private static Boolean cachedServiceEnabled = null;

    /*********************************************************************************************
     ** Put long to the shared preferences.                                                     **
     **                                                                                         **
     ** @param context    the context to place call of the method.                              **
     ** @param key        the key of the preference value.                                      **
     ** @param value      the long to put to the preferences.                                   **
     ********************************************************************************************/
    @SuppressLint("InlinedApi")
    public static void putLong(Context context, String key, long value) {
        // All values share one preferences file. MODE_MULTI_PROCESS makes getSharedPreferences
        // reload the file when another process has changed it. The lint suppression covers this
        // constant, which newer API levels introduced.
        SharedPreferences.Editor editor = context.getSharedPreferences("drarino_pushed_notification_prefs",
                Context.MODE_MULTI_PROCESS).edit();
        editor.putLong(key, value);
        // apply updates memory at once and writes to disk asynchronously, reporting no result.
        editor.apply();
    }

    /*********************************************************************************************
     ** Put string to the shared preferences.                                                   **
     **                                                                                         **
     ** @param context    the context to place call of the method.                              **
     ** @param key        the key of the preference value.                                      **
     ** @param value      the string to put to the preferences.                                 **
     ********************************************************************************************/
    @SuppressLint("InlinedApi")
    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("drarino_pushed_notification_prefs",
                Context.MODE_MULTI_PROCESS).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /*********************************************************************************************
     ** Set boolean value to the shared preferences.                                            **
     **                                                                                         **
     ** @param context    the context to place call of the method.                              **
     ** @param key        the key of the preference value.                                      **
     ** @param value			  the boolean value.                                               **
     ********************************************************************************************/
    public static void setBoolean(Context context, String key, boolean value) {
        // Asynchronous write through apply.
        writeBoolean(context, key, value, false);
    }

    @SuppressLint("InlinedApi")
    private static void writeBoolean(Context context, String key, boolean value, boolean synSave) {
        SharedPreferences.Editor editor = context.getSharedPreferences("drarino_pushed_notification_prefs",
                Context.MODE_MULTI_PROCESS).edit();
        editor.putBoolean(key, value);
        // commit blocks until the disk write is done. Its result is ignored here.
        if (synSave) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /*********************************************************************************************
     ** Set Service Enabled.                                                                    **
     **                                                                                         **
     ** @param context    the context to place call of the method.                              **
     ** @param enabled    whether the service notification is enabled.                          **
     ********************************************************************************************/
    public static void setServiceNotificationEnabled(Context context, boolean enabled) {
        // The cache is set before the write, so readers in this process see the new value at once.
        cachedServiceEnabled = enabled;
        setBoolean(context, "serviceNotificationEnabled", enabled);
    }

    /*********************************************************************************************
     ** To check the system notification enabled or not.                                        **
     **                                                                                         **
     ** @param context    the context to place call of the method.                              **
     ** @return 					boolean value to indicate                                                  **
     ********************************************************************************************/
    static boolean isSystemNotificationEnabled(Context context) {
        // Defaults to true. This key is separate from serviceNotificationEnabled and is not
        // cached, so every call reads it fresh.
        return getBoolean2(context, "systemNotificationEnabled", true);
    }

    /*********************************************************************************************
     ** Get long value according to key.                                                        **
     **                                                                                         **
     ** @param context    the context to place call of the method.                              **
     ** @param key        the key of the preference value.                                      **
     ** @param defValue   the default value.                                                    **
     ** @return 					long value you want to get.                                                **
     ********************************************************************************************/
    @SuppressLint("InlinedApi")
    public static long getLong2(Context context, String key, long defValue) {

        // Returns defValue when the key is absent. A value stored under another type makes the
        // read throw ClassCastException.
        SharedPreferences prefs = context.getSharedPreferences("drarino_pushed_notification_prefs",
                Context.MODE_MULTI_PROCESS);
        long value = prefs.getLong(key, defValue);
        return value;
    }

    /*********************************************************************************************
     ** Get string value according to key.                                                      **
     **                                                                                         **
     ** @param context    the context to place call of the method.                              **
     ** @param key        the key of the preference value.                                      **
     ** @param defValue   the default value.                                                    **
     ** @return 					String value you want to get.                                              **
     ********************************************************************************************/
    @SuppressLint("InlinedApi")
    public static String getString2(Context context, String key, String defValue) {
        SharedPreferences prefs = context.getSharedPreferences("drarino_pushed_notification_prefs",
                Context.MODE_MULTI_PROCESS);
        String value = prefs.getString(key, defValue);
        return value;
    }

    /*********************************************************************************************
     ** commit boolean value immediately to the shared preferences.                             **
     **                                                                                         **
     ** @param context    the context to place call of the method.                              **
     ** @param key        the key of the preference value.                                      **
     ** @param value			  the boolean value.                                               **
     ********************************************************************************************/
    public static void setBooleanNow(Context context, String key, boolean value) {
        // Synchronous: use when the value must be on disk before the caller continues.
        writeBoolean(context, key, value, true);
    }

    /*********************************************************************************************
     ** To check the service enabled or not.                                                    **
     **                                                                                         **
     ** @param context    the context to place call of the method.                              **
     ** @return 					boolean value to indicate                                                  **
     ********************************************************************************************/
    public static boolean isServiceNotificationEnabled(Context context) {
        // Read from the file once per process, defaulting to true. setBoolean on the same key
        // bypasses this cache, and only setServiceNotificationEnabled keeps it current.
        if (cachedServiceEnabled == null) {
            cachedServiceEnabled = getBoolean2(context, "serviceNotificationEnabled", true);
        }
        if (cachedServiceEnabled) {
            return true;
        } else {
            return false;
        }
    }

    /*********************************************************************************************
     ** Get boolean according to key.                                                           **
     **                                                                                         **
     ** @param context        the context to place call of the method.                          **
     ** @param key            the key of the preference value.                                  **
     ** @param defaultValue   the default value must be passed.                                 **
     ** @return the value of the key.                                                           **
     ********************************************************************************************/
    @SuppressLint("InlinedApi")
    public static boolean getBoolean2(Context context, String key, boolean defaultValue) {
        boolean ret;
        SharedPreferences prefs = context.getSharedPreferences("drarino_pushed_notification_prefs",
                Context.MODE_MULTI_PROCESS);
        // Returns defaultValue when the key is absent. A value stored under another type makes the
        // read throw ClassCastException.
        ret = prefs.getBoolean(key, defaultValue);
        return ret;

    }
}
