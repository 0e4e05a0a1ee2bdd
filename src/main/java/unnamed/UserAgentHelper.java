/*
 * Resolves the device's browser User-Agent string through three levels of cache: a static field,
 * then SharedPreferences, then a fresh lookup through WebView APIs. The stored string is reused
 * only while the build fingerprint and default locale match those saved with it, so a system
 * update or a language change causes a new lookup.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Locale;

public class UserAgentHelper {
    private static SparseArray<String> sparseCache = new SparseArray<String>();

    private static String cachedUserAgent;

    public static String getUserAgent(Context context) {
        // The in-memory copy is returned once it is set; an empty result does not count as cached,
        // so a later call tries again.
        if (!TextUtils.isEmpty(cachedUserAgent)) {
            return cachedUserAgent;
        }

        String userAgent;

        SharedPreferences prefs = context.getSharedPreferences(DeviceInfo.prefsName, Context.MODE_PRIVATE);
        String uaPref = prefs.getString("id_pref", "");
        String locPref = prefs.getString("loc_pref", "");
        String language = Locale.getDefault().toString();
        if (prefs.contains("ua_pref") && uaPref.equals(Build.FINGERPRINT) && locPref.equals(language)) {
            userAgent = prefs.getString("ua_pref", "");
            cachedUserAgent = userAgent;
            return cachedUserAgent;
        }

        userAgent = loadUserAgent(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ua_pref", userAgent);
        editor.putString("loc_pref", language);
        editor.putString("id_pref", Build.FINGERPRINT);
        // apply writes the three keys asynchronously; the value is stored in cachedUserAgent
        // below, so this call does not wait for the write.
        editor.apply();

        cachedUserAgent = userAgent;

        return cachedUserAgent;
    }

    static class UserAgentProvider {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        private static String getDefaultUserAgent(Context context) {
            return WebSettings.getDefaultUserAgent(context);
        }
    }

    private static String loadUserAgent(Context context) {
        String userAgent;
        // 尽量采用官方SDK默认行为获取
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                userAgent = UserAgentProvider.getDefaultUserAgent(context);
                if (!TextUtils.isEmpty(userAgent)) {
                    return userAgent;
                }
            } catch (Throwable ignored) {
            }
        }

        // 获取失败时使用的默认值
        userAgent = "Mozilla/5.0 (Linux; Android 4.4.4; HUAWEI G7-UL20 Build/HuaweiG7-UL20) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/33.0.0.0 Mobile Safari/537.36";
        // Otherwise a throwaway WebView supplies the string from its settings and is then
        // destroyed; if that also fails, the fixed string above is returned.
        try {
            WebView webview = new WebView(context);
            userAgent = webview.getSettings().getUserAgentString();
            webview.destroy();
        } catch (Throwable e) {
            // ignored
        }
        return userAgent;
    }
}
