/*
 * List view whose divider drawable comes from the current skin. The two-argument constructor reads
 * the id from layout attributes. While the list is attached, SkinManager can call applySkin.
 */
package com.opera.android.reader.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import unnamed.SkinAttributeHelper;
import unnamed.SkinManager;
import unnamed.Skinnable;

public class SkinListView extends ListView implements Skinnable {

	/**
	 * Set only by the attribute constructor. applySkin needs it.
	 */
	private SkinAttributeHelper skinHelper;
	
	public SkinListView(Context context) {
		super(context);
	}

	public SkinListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		skinHelper = new SkinAttributeHelper(this);
		skinHelper.init(attrs);
	}
	
	@Override
	protected void onAttachedToWindow() {
		SkinManager.getInstance().registerSkinnable(this);
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		SkinManager.getInstance().unregisterSkinnable(this);
		super.onDetachedFromWindow();
	}
	
	@Override
	public final void applySkin() {
		// divider drawable
		if (skinHelper.hasAttribute(8)) {
			int skinResourceId = skinHelper.getResourceId(8);
			this.setDivider(SkinManager.getInstance().getDrawable(getContext(), skinResourceId));
			// setDivider takes its height from the drawable. The height is forced back to 1 pixel
			// here each time a skin is applied.
			this.setDividerHeight(1);
		}
	}
}
