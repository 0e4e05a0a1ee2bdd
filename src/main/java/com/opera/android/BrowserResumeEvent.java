package com.opera.android;

/**
 * Posted when the browser comes back to the foreground.
 */
public class BrowserResumeEvent {
}
