package com.opera.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.android.utilities.SystemUtil;

/**
 * User names and passwords that the user chose to keep for HTTP authentication, one entry a host,
 * kept in the application's private preferences.
 */
public class PasswordStorage {
    private static final String PREFS = "http_auth_passwords";

    public static class Entry {
        public final String username;
        public final String password;

        Entry(String username, String password) {
            this.username = username;
            this.password = password;
        }

        public boolean isEmpty() {
            return (username == null || username.length() == 0)
                    && (password == null || password.length() == 0);
        }
    }

    private static SharedPreferences prefs() {
        return SystemUtil.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static Entry getEntry(String host) {
        SharedPreferences prefs = prefs();
        if (host == null || !prefs.contains("user:" + host)) {
            return null;
        }
        return new Entry(prefs.getString("user:" + host, ""), prefs.getString("password:" + host, ""));
    }

    public static void save(String host, String username, String password) {
        prefs().edit().putString("user:" + host, username).putString("password:" + host, password).apply();
    }
}
