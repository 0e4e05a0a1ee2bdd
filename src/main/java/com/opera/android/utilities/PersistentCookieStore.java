package com.opera.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * A cookie store that keeps its cookies in the named preferences file: the constructor reads
 * them back, and persist() writes the unexpired ones.
 */
public class PersistentCookieStore extends BasicCookieStore {

    private static final String KEY_COOKIES = "cookies";

    private final SharedPreferences prefs;

    public PersistentCookieStore(String name, Context context) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY_COOKIES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                BasicClientCookie cookie = new BasicClientCookie(o.getString("name"), o.optString("value", null));
                cookie.setDomain(o.optString("domain", null));
                cookie.setPath(o.optString("path", null));
                cookie.setSecure(o.optBoolean("secure"));
                cookie.setVersion(o.optInt("version"));
                if (o.has("expiry")) {
                    cookie.setExpiryDate(new Date(o.getLong("expiry")));
                }
                addCookie(cookie);
            }
        } catch (JSONException e) {
            // A damaged file starts an empty store.
        }
        clearExpired(new Date());
    }

    public synchronized void persist() {
        clearExpired(new Date());
        JSONArray array = new JSONArray();
        try {
            for (Cookie cookie : getCookies()) {
                JSONObject o = new JSONObject();
                o.put("name", cookie.getName());
                o.put("value", cookie.getValue());
                o.put("domain", cookie.getDomain());
                o.put("path", cookie.getPath());
                o.put("secure", cookie.isSecure());
                o.put("version", cookie.getVersion());
                if (cookie.getExpiryDate() != null) {
                    o.put("expiry", cookie.getExpiryDate().getTime());
                }
                array.put(o);
            }
        } catch (JSONException e) {
            return;
        }
        prefs.edit().putString(KEY_COOKIES, array.toString()).apply();
    }
}
