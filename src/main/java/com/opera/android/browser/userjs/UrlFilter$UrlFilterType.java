package com.opera.android.browser.userjs;

/**
 * INCLUDE rules allow a matching URL; EXCLUDE rules reject it.
 */
public enum UrlFilter$UrlFilterType {
    INCLUDE, EXCLUDE
}
