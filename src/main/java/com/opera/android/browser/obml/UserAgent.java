/*
 * Holds two pieces of browser identity: a signature built from keyed entries, and the WebView
 * user-agent string cached in the activity's preferences. putEntry tags each non-empty value with
 * a persistence flag and its UTF-8 byte length, and buildSignature joins the entries in key order.
 * getUserAgent returns null until initialize has run; the cached string is reused until the build
 * fingerprint or the default locale changes.
 */
package com.opera.android.browser.obml;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.SparseArray;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class UserAgent {

    /**
     * SparseArray keeps keys sorted, so the signature follows ascending key order, not insertion
     * order.
     */
    private static SparseArray entries = new SparseArray();
    private static String userAgent = null;

    /**
     * Each entry is followed by a colon, e.g. entries 1 to p:2:ab and 5 to s:1:x give
     * "p:2:ab:s:1:x:"; with no entries the result is empty.
     */
    public static String buildSignature() {
        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < entries.size(); ++i) {
            sb.append(entries.valueAt(i));
            sb.append(':');
        }

        return sb.toString();
    }

    /**
     * A throwaway WebView is built only to read its default user-agent; any error while destroying
     * it is ignored.
     */
    private static String queryWebViewUserAgent(Context c) {
        final WebView wv = new WebView(c);
        final String result = wv.getSettings().getUserAgentString();
        try {
            wv.destroy();
        } catch (Throwable t) {
        }
        return result;
    }

    /**
     * A null or empty value leaves any existing entry for the key in place, while a non-empty one
     * replaces it; the length counts UTF-8 bytes, not chars, so é gives s:2:é.
     */
    public static void putEntry(int key, String value, boolean persistent) {
        if (value == null) {
            return;
        }
        int len = value.length();
        try {
            if (len > 0) {
                String e = (persistent ? "p:" : "s:")
                        + value.getBytes("UTF-8").length + ":" + value;
                entries.put(key, e);
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
        }

    }

    public static void initialize(Activity activity) {
        if (userAgent == null) {
            userAgent = loadUserAgent(activity);
        }
    }

    public static String getUserAgent() {
        return userAgent;
    }

    private static String loadUserAgent(Activity activity) {
        final SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);

        final String oldFingerprint = prefs.getString("id_pref", "");
        final String oldLocale = prefs.getString("loc_pref", "");
        final String currentLocale = Locale.getDefault().toString();

        String result;
        // The cached string is reused only when the fingerprint and locale stored with it both
        // still match; otherwise a fresh WebView query overwrites all three keys.
        if (prefs.contains("ua_pref") && oldFingerprint.equals(Build.FINGERPRINT) && oldLocale.equals(currentLocale)) {
            result = prefs.getString("ua_pref", "");
        } else {
            result = queryWebViewUserAgent(activity);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString("ua_pref", result);
            editor.putString("loc_pref", currentLocale);
            editor.putString("id_pref", Build.FINGERPRINT);
            editor.apply();
        }
        return result;
    }
}
