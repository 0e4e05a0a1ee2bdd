package com.bc.utils;

import java.net.URLEncoder;

public class UrlUtils {
    /**
     * URL-encodes the text as UTF-8; null gives "".
     */
    public static String encode(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }
}
