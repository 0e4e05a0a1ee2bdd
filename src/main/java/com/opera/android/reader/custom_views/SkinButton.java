/*
 * Button whose background drawable and text color state list come from the current skin. The
 * two-argument constructor reads the ids from layout attributes. While the button is attached,
 * SkinManager holds it and can call applySkin. Attributes that are not present are left unchanged.
 */
package com.opera.android.reader.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import unnamed.IoUtils;
import unnamed.SkinAttributeHelper;
import unnamed.SkinManager;
import unnamed.Skinnable;

public class SkinButton extends Button implements Skinnable {
	/**
	 * Only the attribute constructor assigns this, and applySkin requires it.
	 */
	private SkinAttributeHelper skinHelper;
	
	public SkinButton(Context context) {
		super(context);
	}
	
	public SkinButton(Context context, AttributeSet attrs) {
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
		// background drawable
		if (skinHelper.hasAttribute(2)) {
			int skinResourceId = skinHelper.getResourceId(2);
			IoUtils.setBackgroundCompat(this, SkinManager.getInstance().getDrawable(getContext(), skinResourceId));
		}
		
		// text color state list
		if (skinHelper.hasAttribute(4)) {
			// Uses a state list rather than a single color, so pressed or disabled states can have
			// their own skinned colors.
			int skinResourceId = skinHelper.getResourceId(4);
			this.setTextColor(SkinManager.getInstance().getColorStateList(getContext(), skinResourceId));
		}
	}
}
