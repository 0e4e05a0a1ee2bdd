/*
 * An OBML saved page item whose behaviour all comes from SavedPageItem.
 */
package com.opera.android.favorites;

import com.opera.android.bream.Bream;

/**
 * OBML saved page item.
 */
public class OBMLSavedPageItem extends SavedPageItem {
	public OBMLSavedPageItem(Bream stream,int id) {
		super(stream,id);
	}
}
