/*
 * Reads and writes values in the private preferences file named by SP_NAME, with a get/put pair
 * for each type and two counters built on the int pair. Int values also pass through an in-memory
 * map, so repeated reads skip the preferences lookup; other types read the file each time. The
 * cache-hit counter stores a bit history in which each update shifts in one bit, and reading it
 * returns how many bits are set; the request counter counts up to a ceiling.
 */
package com.bc.utils;

import android.content.Context;

import java.util.HashMap;

public class SharedPreferencesUtils {

    /**
     * ------------SP common key------------
     */
    public static final String KEY_ACTIVE_PID = "active_pid";
    public static final String KEY_ACTIVE_TIME = "active_time";
    private static final String KEY_CACHE_HIT = "cache_hit";
    private static final String KEY_REQUEST_LAST_COUNT = "request_last_count";
    public static final String KEY_M1 = "m1";
    public static final String KEY_IMSI = "si";
    public static final String KEY_USER_AGENT = "user_agent";

    /**
     * store sp cache, avoid to fetch sp directly
     */
    private static HashMap<String, Integer> temp = new HashMap<String, Integer>();

    /**
     * ------------SP core methods------------
     */
    public static final String SP_NAME = "bc_clover";

    public static boolean getBooleanSP(Context context, String key, boolean defValue) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    public static void putBooleanSP(Context context, String key, boolean value) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(key, value).apply();
    }

    public static int getIntSP(Context context, String key, int defValue) {
        int result;

        // A key in the process-wide map wins even over defValue. Keys get into the map on any
        // write and on reads of keys present in the file; a missing key returns defValue without
        // being cached, so a later write is still picked up.
        if (temp.containsKey(key)) {
            result = temp.get(key);
        } else {
            result = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getInt(key, defValue);
            if (context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).contains(key)) {
                temp.put(key, result);
            }
        }

        return result;
    }

    public static void putIntSP(Context context, String key, int value) {
        // The map is updated first so reads right after apply() see the value before the
        // asynchronous disk write finishes.
        temp.put(key, value);
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit()
                .putInt(key, value).apply();
    }

    public static String getStringSP(Context context, String key, String defValue) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void putStringSP(Context context, String key, String value) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit()
                .putString(key, value).apply();
    }

    public static long getLongSP(Context context, String key, long defValue) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getLong(key, defValue);
    }

    public static void putLongSP(Context context, String key, long value) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putLong(
                key, value).apply();
    }

    public static int getCacheHitCount(Context context, int defValue) {
        // Only the low 20 bits of history count. Example: stored 11 (binary 1011) gives 3 hits.
        int value = getIntSP(context, KEY_CACHE_HIT, defValue) & 1048575;
        return getHitTimes(value);
    }

    public static void updateCacheHitCount(Context context, boolean hit) {
        // Shifts the history left, appends 1 for a hit or 0 for a miss, and drops bits above the
        // 20th: stored 5 (101) plus a hit becomes 11 (1011).
        int r = getIntSP(context, KEY_CACHE_HIT, 0) << 1;
        r = hit ? r | 1 : r;
        int value = r & 1048575;
        putIntSP(context, KEY_CACHE_HIT, value);
    }

    public static int getRequestLastCount(Context context, int defValue) {
        return getIntSP(context, KEY_REQUEST_LAST_COUNT, defValue);
    }

    public static void updateRequestLastCount(Context context) {
        int r = getRequestLastCount(context, 0) + 1;
        // Capped at 20: a stored 7 becomes 8, and a stored 20 stays 20.
        r = (r <= 20) ? r : 20;
        putIntSP(context, KEY_REQUEST_LAST_COUNT, r);
    }

    /**
     * calculate hit times
     */
    private static int getHitTimes(int num) {
        int hit = 0;
        // Each pass clears the lowest set bit, so the loop runs once per set bit: 11 becomes 10,
        // then 8, then 0, which is three passes.
        while (num != 0) {
            num &= num - 1;
            ++hit;
        }
        return hit;
    }
}
