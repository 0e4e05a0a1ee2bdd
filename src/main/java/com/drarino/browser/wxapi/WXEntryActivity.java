/*
 * Entry activity that takes all its behavior from its superclass.
 */
package com.drarino.browser.wxapi;

public class WXEntryActivity extends com.drarino.mini.android.wxapi.WXEntryActivity{
}
