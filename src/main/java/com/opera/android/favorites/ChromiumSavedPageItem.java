/*
 * Saved page item whose file path is its parent's path with a leading slash.
 */
package com.opera.android.favorites;

public class ChromiumSavedPageItem extends SavedPageItem {

	@Override
	public String getFilePath() {
		return "/" + super.getFilePath();
	}

	protected ChromiumSavedPageItem() {
		super(null, 0);
	}
}
