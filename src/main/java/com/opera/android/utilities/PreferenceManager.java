package com.opera.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * One named SharedPreferences file, read directly and written through one pending editor. A put
 * with commit false waits for commit(), apply() or save(); the other puts are written at once.
 * The constructors without a context use the application context that the app's start handed
 * to setDefaultContext.
 */
public class PreferenceManager {

    private static Context defaultContext;

    private final SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public static void setDefaultContext(Context context) {
        defaultContext = context.getApplicationContext();
    }

    public PreferenceManager(String name) {
        this(name, defaultContext);
    }

    public PreferenceManager(String name, Context context) {
        this(name, context, Context.MODE_PRIVATE);
    }

    public PreferenceManager(String name, Context context, int mode) {
        if (context == null) {
            throw new IllegalStateException("No context for preferences " + name);
        }
        prefs = context.getSharedPreferences(name, mode);
    }

    private SharedPreferences.Editor edit() {
        if (editor == null) {
            editor = prefs.edit();
        }
        return editor;
    }

    private void done(boolean commit) {
        if (commit) {
            commit();
        }
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public String get(String key, String def) {
        return getString(key, def);
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public Set<String> getStringSet(String key, Set<String> def) {
        return prefs.getStringSet(key, def);
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public void putString(String key, String value) {
        putString(key, value, true);
    }

    public void putString(String key, String value, boolean commit) {
        edit().putString(key, value);
        done(commit);
    }

    public void putInt(String key, int value) {
        putInt(key, value, true);
    }

    public void putInt(String key, int value, boolean commit) {
        edit().putInt(key, value);
        done(commit);
    }

    public void putLong(String key, long value) {
        putLong(key, value, true);
    }

    public void putLong(String key, long value, boolean commit) {
        edit().putLong(key, value);
        done(commit);
    }

    public void putBoolean(String key, boolean value) {
        putBoolean(key, value, true);
    }

    public void putBoolean(String key, boolean value, boolean commit) {
        edit().putBoolean(key, value);
        done(commit);
    }

    public void putStringSet(String key, Set<String> value) {
        edit().putStringSet(key, value);
        commit();
    }

    public void remove(String key) {
        edit().remove(key);
        commit();
    }

    public void clear() {
        edit().clear();
        commit();
    }

    /**
     * Writes the pending edits synchronously; true when there were none or they were written.
     */
    public boolean commit() {
        if (editor == null) {
            return true;
        }
        SharedPreferences.Editor e = editor;
        editor = null;
        return e.commit();
    }

    public void apply() {
        if (editor != null) {
            SharedPreferences.Editor e = editor;
            editor = null;
            e.apply();
        }
    }

    public void save() {
        commit();
    }
}
