/*
 * fromString accepts only the exact lowercase "article" or "video"; any other string, including
 * null, returns null.
 */
package com.proxy.advert.gdtads.information.data;

public enum GdtContentType {
    ARTICLE,
    VIDEO;

    public static GdtContentType fromString(String type) {
        GdtContentType gdtContentType = null;
        if ("article".equals(type)) {
            gdtContentType = ARTICLE;
        } else if ("video".equals(type)) {
            gdtContentType = VIDEO;
        }
        return gdtContentType;
    }
}
