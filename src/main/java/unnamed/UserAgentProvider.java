/*
 * Supplies the WebView user agent string and caches it in the activity's preferences together with
 * the build fingerprint and locale it was read under. init must run before getUserAgent, which
 * returns null until then. init reuses the stored value while both still match. Otherwise it asks
 * WebSettings, then a throwaway WebView, then falls back to a fixed default string. The class also
 * keeps an in-memory map of length-prefixed values keyed by request code.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.opera.android.utilities.PreferenceManager;
import com.opera.android.utilities.SystemUtil;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class UserAgentProvider {
    private static String userAgent;
    /**
     * Filled only by putPrefValue; a later value for the same request code replaces the earlier
     * one.
     */
    private static SparseArray<String> prefEntries = new SparseArray<>();

    public static void init() {
        userAgent = getCachedUserAgent(SystemUtil.getActivity());
    }

    public static String getUserAgent() {
        return userAgent;
    }

    /**
     * Throwables from both sources are swallowed, so failures never escape. It returns the
     * platform default on newer releases when non-empty, else the WebView's string, else the fixed
     * fallback.
     */
    private static String fetchUserAgent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            String ua = null;
            try {
                ua = WebSettingsHelper.defaultUserAgent(context);
            } catch (Throwable ignored) {
            }
            if (!TextUtils.isEmpty(ua)) {
                return ua;
            }
        }
        String userAgent = "Mozilla/5.0 (Linux; Android 4.4.4; HUAWEI G7-UL20 Build/HuaweiG7-UL20) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/33.0.0.0 Mobile Safari/537.36";
        try {
            WebView webView = new WebView(context);
            userAgent = webView.getSettings().getUserAgentString();
            webView.destroy();
        } catch (Throwable ignored) {
        }
        return userAgent;
    }

    private static String getCachedUserAgent(Activity activity) {
        String res;
        // The activity's own preferences, as Activity.getPreferences keeps them.
        PreferenceManager preferences = new PreferenceManager(activity.getLocalClassName(), activity);
        String key = "id_pref";
        String id = preferences.getString(key, "");
        String key2 = "loc_pref";
        String locale = preferences.getString(key2, "");
        String currentLocale = Locale.getDefault().toString();

        // The stored user agent is reused while build fingerprint and locale are unchanged.
        String key3 = "ua_pref";
        if (preferences.contains(key3)) {
            String fingerprint = Build.FINGERPRINT;
            // For example, a stored locale of en_US with a current de_DE forces a fresh fetch, as
            // does any change of Build.FINGERPRINT.
            if (id.equals(fingerprint) && locale.equals(currentLocale)) {
                res = preferences.getString(key3, "");
                return res;
            }
        }

        // The new value is stored with the current locale and fingerprint, so the next init under
        // the same build and locale returns it without creating a WebView.
        res = fetchUserAgent(activity);
        preferences.putString(key3, res, false);
        preferences.putString(key2, currentLocale, false);
        preferences.putString(key, Build.FINGERPRINT, false);
        preferences.save();
        return res;
    }

    static class WebSettingsHelper {
        private static String defaultUserAgent(Context context) {
            return WebSettings.getDefaultUserAgent(context);

        }
    }

    // Stored as "<p|s>:<UTF-8 byte length>:<value>".
    public static void putPrefValue(int requestCode, String value, boolean z) {
        if (value != null && value.length() > 0) {
            try {
                // For "héllo" with z true this stores "p:6:héllo", since é takes two UTF-8 bytes;
                // a null or empty value stores nothing.
                String result = (z ? "p:" : "s:") + value.getBytes("UTF-8").length + ":" + value;
                prefEntries.put(requestCode, result);
            } catch (UnsupportedEncodingException ignored) {
            }
        }
    }
}
