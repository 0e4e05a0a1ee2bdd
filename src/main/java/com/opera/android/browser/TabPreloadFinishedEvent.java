/*
 * Event carrying the tab whose preload has finished.
 */
package com.opera.android.browser;

public class TabPreloadFinishedEvent extends TabBaseEvent
{
	public TabPreloadFinishedEvent(Tab tab)
	{
		super(tab);
	}
}
