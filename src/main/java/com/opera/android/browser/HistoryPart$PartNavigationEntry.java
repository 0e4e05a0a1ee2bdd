/*
 * Wraps a navigation entry so that its id is combined with the owning part's id through
 * makeUniqueId, which keeps ids from different parts apart. The url, original url, title and
 * redirect flag pass straight through.
 */
package com.opera.android.browser;

class HistoryPart$PartNavigationEntry implements NavigationEntry
{
	final HistoryPart owner;
	private final NavigationEntry entry;

	HistoryPart$PartNavigationEntry( HistoryPart owner, NavigationEntry entry )
	{
		this.owner = owner;
		this.entry = entry;
	}
	
	@Override
	public int getId()
	{
		return owner.makeUniqueId(entry.getId());
	}
	
	@Override
	public String getUrl()
	{
		return entry.getUrl();
	}
	
	@Override
	public String getOriginalUrl()
	{
		return entry.getOriginalUrl();
	}
	
	@Override
	public String getTitle()
	{
		return entry.getTitle();
	}
	
	@Override
	public boolean isRedirect()
	{
		return entry.isRedirect();
	}
}
