/*
 * Event carrying the tab whose preload was disposed.
 */
package com.opera.android.browser;

public class TabPreloadDisposedEvent extends TabBaseEvent {
	public TabPreloadDisposedEvent(Tab tab) {
		super(tab);
	}
}
