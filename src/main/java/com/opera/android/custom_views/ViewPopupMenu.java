package com.opera.android.custom_views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import unnamed.PopupPlacement;
import unnamed.PlacementHelper;

public abstract class ViewPopupMenu extends PopupMenu {
	public ViewPopupMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ViewPopupMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Final, so subclasses cannot change it: with an anchor rect the popup always goes directly
	 * above it, otherwise the parent's placement is used.
	 */
	@Override
	protected final void computePlacement(PlacementHelper helper) {
		// if we are passed an anchor element, just put the popup directly above the element
		if (helper.hasAnchorRect()) {
			setPlacement(PopupPlacement.ABOVE, helper.getAnchorRect(new Rect(), true));
		} else {
			super.computePlacement(helper);
		}
	}
}
