package com.opera.android.browser;

/**
 * A step in a tab's history.
 */
public enum NavigationDirection {
    BACK, FORWARD
}
