/*
 * Edit text whose background, text color, background tint and hint color come from the current
 * skin. The two-argument constructor reads ids from layout attributes into the helper. While the
 * field is attached, SkinManager can call applySkin on it. setSkinBackgroud and setSkinTextColor
 * store a new id and reapply every attribute.
 */
package com.opera.android.reader.custom_views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.EditText;

import unnamed.IoUtils;
import unnamed.SkinAttributeHelper;
import unnamed.SkinManager;
import unnamed.Skinnable;

public class SkinEditText extends EditText implements Skinnable {
	/**
	 * Set only by the attribute constructor. applySkin and the setters require it.
	 */
	private SkinAttributeHelper skinHelper;
	
	public SkinEditText(Context context) {
		super(context);
	}
	
	public SkinEditText(Context context, AttributeSet attrs) {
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
		
		// text color
		if (skinHelper.hasAttribute(3)) {
			int skinResourceId = skinHelper.getResourceId(3);
			this.setTextColor(SkinManager.getInstance().getColor(getContext(), skinResourceId));
		}
		
		// background tint
		if (skinHelper.hasAttribute(9)) {
			// Runs after the background step so the multiply filter hits the skinned drawable. It
			// is skipped when there is no background.
			int skinResourceId = skinHelper.getResourceId(9);
			int color = SkinManager.getInstance().getColor(getContext(), skinResourceId);
			Drawable bg = getBackground();
			if (bg != null) {
				bg.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				IoUtils.setBackgroundCompat(this, bg);
			}
		}

		// hint text color
		if (skinHelper.hasAttribute(10)) {
			// The hint color is resolved as a single color, not as a state list.
			int skinResourceId = skinHelper.getResourceId(10);
			this.setHintTextColor(SkinManager.getInstance().getColor(getContext(), skinResourceId));
		}
	}

	public void setSkinBackgroud(int skinResourceId) {
		// Replaces the stored background id, then reapplies all attributes, so the tint is applied
		// again to the new background.
		this.skinHelper.setAttribute(2, skinResourceId);
		applySkin();
	}

	public void setSkinTextColor(int skinResourceId) {
		this.skinHelper.setAttribute(3, skinResourceId);
		applySkin();
	}
}
