/*
 * Event carrying a single flag, upgraded, fixed at construction.
 */
package com.opera.android;

public class VersionChangeEvent {
	public final boolean upgraded;

	public VersionChangeEvent(boolean upgraded) {
		this.upgraded = upgraded;
	}
}
