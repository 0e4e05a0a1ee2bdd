/*
 * An event with a single mutable enabled flag, false until assigned.
 */
package com.opera.android.browser;

public class BrowserViewDebuggingEnabledEvent {
    public boolean enabled;
}
