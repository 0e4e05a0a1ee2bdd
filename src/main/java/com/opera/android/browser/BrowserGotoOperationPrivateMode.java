/*
 * An empty class with no fields or methods, so its instances carry no data.
 */
package com.opera.android.browser;

public class BrowserGotoOperationPrivateMode {
}
