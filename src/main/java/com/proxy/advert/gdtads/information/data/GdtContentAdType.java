/*
 * Maps the exact, case-sensitive strings "ad" and "information" to constants; any other string or
 * null yields null.
 */
package com.proxy.advert.gdtads.information.data;

/**
 * 资讯流广告类型
 */
public enum GdtContentAdType {
    AD, INFORMATION;

    public static GdtContentAdType fromString(String type) {
        GdtContentAdType gdtContentAdType = null;
        if ("ad".equals(type)) {
            gdtContentAdType = AD;
        } else if ("information".equals(type)) {
            gdtContentAdType = INFORMATION;
        }
        return gdtContentAdType;
    }
}
