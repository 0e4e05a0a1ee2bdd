package com.opera.android.browser;

/**
 * Mutable flag for a touch-up event, recording whether a receiver handled it.
 */
public class WebViewTouchUpEvent {
	public boolean handled;
}
