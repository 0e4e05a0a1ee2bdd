package com.opera.android.browser;

/**
 * Asks the browser to delete all cookies.
 */
public class ClearCookiesOperation {
}
