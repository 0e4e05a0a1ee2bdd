/*
 * Mirrors the platform cache entry type so its fields can be read, stored and restored. Fields are
 * paired by name: each field declared here is copied from or to the same-named field of the
 * platform object by reflection. getCacheResult fetches an entry through WebViewDatabase's
 * getCache. writeXml and readXml keep each field as Base64 text in a tag named after the field,
 * inside a CacheResult element. toCacheResult and saveToDatabase write an entry back through
 * addCache.
 */
package com.opera.android.browser.webview.webviewarchive;

import android.webkit.WebViewDatabase;

import com.opera.android.utilities.ReflectUtils;

import java.io.IOException;
import java.lang.reflect.Field;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Workaround class for save CacheResult in gingerbread platform.
 * Give proxy class some method like {@code android.webkit.CacheManager.CacheResult}.
 *
 * The class associated with Gingerbread
 */
public class WebViewCacheResultGingerbread {
    // Field names are matched by reflection against the platform CacheResult fields.
    public int httpStatusCode;
    public long contentLength;
    public long expires;
    public String filePath;

    private static String encodeText(String text) {
        return WebViewArchiveUtils.encodeBase64(text);
    }

    public WebViewCacheResultGingerbread() {
    }

    /**
     * Copies fields from the platform object. A field missing on it ends the loop silently, so
     * fields not yet reached keep their defaults.
     */
    public WebViewCacheResultGingerbread(Object object) {
        try {
            Field[] allField = getClass().getDeclaredFields();
            for (Field mine : allField) {
                Field other = object.getClass().getDeclaredField(mine.getName());
                other.setAccessible(true);
                mine.set(this, other.get(object));
            }
        } catch (NoSuchFieldException ignored) {
        } catch (IllegalAccessException ignored) {
        }
    }

    public Object toCacheResult() {
        // Built by class name with its no-argument constructor, then filled from this object's
        // fields. A missing field stops the copy, and the partly filled object is still returned.
        Object object = ReflectUtils.newInstance("android.webkit.CacheManager$CacheResult", new Class[0]);
        try {
            Field[] allField = getClass().getDeclaredFields();
            for (Field mine : allField) {
                Field other = object.getClass().getDeclaredField(mine.getName());
                other.setAccessible(true);
                other.set(object, mine.get(this));
            }
        } catch (NoSuchFieldException ignored) {
        } catch (IllegalAccessException ignored) {
        }
        return object;
    }

    /**
     * Starts at the parser's current event and stops at the closing CacheResult tag or the end of
     * the document. The last start tag name is the key for the next text. An end tag clears the
     * key, so whitespace between elements matches no field. For example, text under contentLength
     * that decodes to 2048 sets contentLength to 2048, and text under filePath is stored as a
     * string.
     */
    public void readXml(XmlPullParser xpp) throws IOException, XmlPullParserException {
        int eventType = xpp.getEventType();
        String key = "";
        Field[] allField = getClass().getDeclaredFields();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                key = xpp.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                key = "";
                if (xpp.getName().equals("CacheResult")) {
                    break;
                }
            } else if (eventType == XmlPullParser.TEXT) {
                String value = "";
                Field temp = null;
                for (Field field : allField) {
                    if (!field.getName().equals(key)) {
                        continue;
                    }
                    value = WebViewArchiveUtils.decodeBase64(xpp.getText());
                    temp = field;
                    break;
                }
                if (temp != null) {
                    // Numeric fields are parsed from the decoded text; non-numeric text throws
                    // NumberFormatException out of readXml.
                    if (temp.getName().equals("httpStatusCode")) {
                        httpStatusCode = Integer.parseInt(value);
                    } else if (temp.getName().equals("contentLength")) {
                        contentLength = Long.parseLong(value);
                    } else if (temp.getName().equals("expires")) {
                        expires = Long.parseLong(value);
                    } else {
                        try {
                            temp.set(this, value);
                        } catch (IllegalAccessException e) {
                        }
                    }
                }
            }
            eventType = xpp.next();
        }
    }

    /**
     * Writes one element per declared field inside CacheResult, each Base64 encoded. Numbers are
     * written as decimal strings, other fields through toString, and a null field as empty text.
     */
    public void writeXml(XmlSerializer serializer) throws IOException {
        String temp;
        try {
            serializer.startTag("", "CacheResult");
            Field[] allField = getClass().getDeclaredFields();
            for (Field field : allField) {
                temp = "";
                if (field.getName().equals("httpStatusCode")) {
                    temp = encodeText(Integer.toString(httpStatusCode));
                } else if (field.getName().equals("contentLength")) {
                    temp = encodeText(Long.toString(contentLength));
                } else if (field.getName().equals("expires")) {
                    temp = encodeText(Long.toString(expires));
                } else {
                    Object object = field.get(this);
                    if (object != null) {
                        temp = encodeText(object.toString());
                    }
                }
                serializer.startTag("", field.getName());
                serializer.text(temp);
                serializer.endTag("", field.getName());
            }
            serializer.endTag("", "CacheResult");
        } catch (IllegalAccessException e) {
        }
    }

    /**
     * Returns null when getCache yields nothing for the URL.
     */
    public static WebViewCacheResultGingerbread getCacheResult(WebViewDatabase database, String url) {
        Object result = ReflectUtils.invokeMethod(database, "getCache", new Class[]{String.class}, url);
        return result == null ? null : new WebViewCacheResultGingerbread(result);
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Reports true once an object was built; the outcome of addCache is not checked.
     */
    public boolean saveToDatabase(WebViewDatabase database, String url) {
        Object result = toCacheResult();
        if (result == null) {
            return false;
        }
        ReflectUtils.invokeMethod(database, "addCache", new Class[]{String.class, result.getClass()}, url, result);
        return true;
    }
}
