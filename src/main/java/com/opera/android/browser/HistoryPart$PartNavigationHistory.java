/*
 * Wraps a part's navigation history so that each entry it returns is a PartNavigationEntry
 * carrying the owner part. Count and current index pass straight through, and a null entry stays
 * null.
 */
package com.opera.android.browser;

class HistoryPart$PartNavigationHistory implements NavigationHistory
{
	final HistoryPart owner;
	private final NavigationHistory history;

	HistoryPart$PartNavigationHistory( HistoryPart owner, NavigationHistory history )
	{
		this.owner = owner;
		this.history = history;
	}
	
	@Override
	public int getCount()
	{
		return history.getCount();
	}

	@Override
	public NavigationEntry getEntry( int i )
	{
		NavigationEntry entry = history.getEntry(i);
		return entry == null ? null : new HistoryPart$PartNavigationEntry(owner, entry);
	}

	@Override
	public int getCurrentIndex()
	{
		return history.getCurrentIndex();
	}
}
