/*
 * Checked text view that takes its background, text color, text and background tint from the
 * current skin. The two-argument constructor reads skin resource ids from layout attributes into a
 * SkinAttributeHelper. While the view is attached it stays registered with SkinManager, which can
 * call applySkin. setSkinBackgroud and setSkinTextColor replace one stored id and reapply at once.
 * Attributes absent from the helper are left as they are.
 */
package com.opera.android.reader.custom_views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import unnamed.BaseCheckedTextView;
import unnamed.IoUtils;
import unnamed.SkinAttributeHelper;
import unnamed.SkinManager;
import unnamed.Skinnable;

public class SkinAutoToggleCheckedTextView extends BaseCheckedTextView implements Skinnable {
	/**
	 * Only the attribute constructor creates this. applySkin and both setters depend on it.
	 */
	private SkinAttributeHelper skinHelper;
	
	public SkinAutoToggleCheckedTextView(Context context) {
		super(context);
	}
	
	public SkinAutoToggleCheckedTextView(Context context, AttributeSet attrs) {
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
		
		// text color state list
		if (skinHelper.hasAttribute(4)) {
			// This step runs after the plain text color. When both attributes are present, the
			// color state list is the one that remains.
			int skinResourceId = skinHelper.getResourceId(4);
			this.setTextColor(SkinManager.getInstance().getColorStateList(getContext(), skinResourceId));
		}
		
		// text
		if (skinHelper.hasAttribute(7)) {
			int skinResourceId = skinHelper.getResourceId(7);
			this.setText(SkinManager.getInstance().getString(getContext(), skinResourceId));
		}
		
		// background tint
		if (skinHelper.hasAttribute(9)) {
			// This step runs after the background step, so the multiply filter lands on the
			// skinned background. Without any background, it does nothing.
			int skinResourceId = skinHelper.getResourceId(9);
			int color = SkinManager.getInstance().getColor(getContext(), skinResourceId);
			Drawable bg = getBackground();
			if (bg != null) {
				bg.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				IoUtils.setBackgroundCompat(this, bg);
			}
		}
	}

	public void setSkinBackgroud(int skinResourceId) {
		// Stores the new id and then reapplies every skinned attribute, not only the background.
		this.skinHelper.setAttribute(2, skinResourceId);
		applySkin();
	}

	public void setSkinTextColor(int skinResourceId) {
		// Like the background setter, this reapplies all attributes, and a color state list, if
		// present, still overrides the new color.
		this.skinHelper.setAttribute(3, skinResourceId);
		applySkin();
	}
}
