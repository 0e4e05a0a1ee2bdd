/*
 * Process-wide singleton over a private SharedPreferences file, used by Java code and, through the
 * @JavascriptInterface methods, by page JavaScript. Missing strings return null and missing ints
 * return −1, which the left-screen code treats as "never set". Every write goes through apply, so
 * it is queued and not waited on. getInt and putInt2 carry no annotation, so page scripts cannot
 * call them.
 */
package com.opera.android.leftscreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import com.opera.android.JsInterface;
import com.opera.android.utilities.SystemUtil;

class LeftScreenLocalStorage extends JsInterface {
    private LeftScreenLocalStorage() {
        preferences = SystemUtil.getContext()
                .getSharedPreferences("leftscreen_localstorage", Context.MODE_PRIVATE);
    }

    /**
     * Created when the class loads, so SystemUtil.getContext must already return a context by
     * then.
     */
    private static LeftScreenLocalStorage instance = new LeftScreenLocalStorage();

    static LeftScreenLocalStorage getInstance() {
        return instance;
    }

    private final SharedPreferences preferences;
    
    public int getInt(String key) {
        return preferences.getInt(key, -1);
    }

    public void putInt2(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    @JavascriptInterface
    public void clear() {
        preferences.edit().clear().apply();
    }

    @JavascriptInterface
    public String getItem(String key) {
        return preferences.getString(key, null);
    }

    @JavascriptInterface
    public void removeItem(String key) {
        preferences.edit().remove(key).apply();
    }

    @JavascriptInterface
    public void setItem(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
