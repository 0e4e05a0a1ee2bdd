/*
 * Reads and writes string values in private SharedPreferences files named by the caller, in plain
 * or encrypted form. The secure methods pass values through AESUtils, using a key derived from
 * Bream key material on first use and cached in a static field shared by all stores. Encrypted
 * values go through putPref and getPref, so they sit in the same files as plain ones.
 */
package com.opera.android.usercenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.opera.android.bream.Bream;
import com.opera.android.utilities.AESUtils;
import com.opera.android.utilities.SystemUtil;

public class ShareDataKeeper {
    private static final String TAG = ShareDataKeeper.class.getName();

    /**
     * Null until the first secure read or write derives it; every later call reuses the same key.
     */
    private static byte[] key = null;

    public static String getPref(String storageName, String key) {
        SharedPreferences sp = SystemUtil.getApplicationContext().getSharedPreferences(storageName,
                Context.MODE_PRIVATE);
        // A missing key yields "", which getSecurePref treats as nothing stored.
        return sp.getString(key, "");
    }

    public static void putPref(String storageName, String key, String value) {
        SharedPreferences sp = SystemUtil.getApplicationContext().getSharedPreferences(storageName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is stored before the method returns.
        editor.commit();
    }

    public static String getSecurePref(String storageName, String key) {
        if  (null == ShareDataKeeper.key) {
            ShareDataKeeper.key = AESUtils.deriveKey(Bream.instance.bridge.getKeyMaterial());
        }

        String value = getPref(storageName, key);
        // An empty or missing stored value skips decryption and returns "".
        if (!TextUtils.isEmpty(value)) {
            return AESUtils.decrypt(ShareDataKeeper.key, value);
        }
        return "";
    }

    public static void putSecurePref(String storageName, String key, String value) {
        if  (null == ShareDataKeeper.key) {
            ShareDataKeeper.key = AESUtils.deriveKey(Bream.instance.bridge.getKeyMaterial());
        }

        putPref(storageName, key, AESUtils.encrypt(ShareDataKeeper.key, value));
    }
}
