/*
 * Event carrying the vertical distance of a user-initiated scroll.
 */
package com.opera.android.browser;

public class UserInitiatedVerticalScrollEvent {
	public final int delta;

	public UserInitiatedVerticalScrollEvent(int delta) {
		this.delta = delta;
	}
}
