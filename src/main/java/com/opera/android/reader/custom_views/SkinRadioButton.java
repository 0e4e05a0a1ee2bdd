/*
 * Radio button whose text color, text color state list, background and background tint come from
 * the current skin. The two-argument constructor reads the ids from layout attributes into the
 * helper. While the button is attached, it is registered with SkinManager, which can call
 * applySkin. Attributes absent from the helper are not touched.
 */
package com.opera.android.reader.custom_views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import unnamed.IoUtils;
import unnamed.SkinAttributeHelper;
import unnamed.SkinManager;
import unnamed.Skinnable;

public class SkinRadioButton extends RadioButton implements Skinnable {
	/**
	 * Assigned only by the attribute constructor, and applySkin requires it.
	 */
	private SkinAttributeHelper skinHelper;
	
	public SkinRadioButton(Context context) {
		super(context);
	}
	
	public SkinRadioButton(Context context, AttributeSet attrs) {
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
		// text color
		if (skinHelper.hasAttribute(3)) {
			int skinResourceId = skinHelper.getResourceId(3);
			this.setTextColor(SkinManager.getInstance().getColor(getContext(), skinResourceId));
		}
		
		// text color state list
		if (skinHelper.hasAttribute(4)) {
			// Runs after the plain text color, so the state list wins when both are present.
			int skinResourceId = skinHelper.getResourceId(4);
			this.setTextColor(SkinManager.getInstance().getColorStateList(getContext(), skinResourceId));
		}
		
		// background drawable
		if (skinHelper.hasAttribute(2)) {
			int skinResourceId = skinHelper.getResourceId(2);
			IoUtils.setBackgroundCompat(this, SkinManager.getInstance().getDrawable(getContext(), skinResourceId));
		}

		// background tint
		if (skinHelper.hasAttribute(9)) {
			// The tint step comes after the background step, so it multiplies the skinned
			// background. It is skipped when there is no background.
			int skinResourceId = skinHelper.getResourceId(9);
			int color = SkinManager.getInstance().getColor(getContext(), skinResourceId);
			Drawable bg = getBackground();
			if (bg != null) {
				bg.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				IoUtils.setBackgroundCompat(this, bg);
			}
		}
	}
}
