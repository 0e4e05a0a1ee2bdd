/*
 * Image view whose background, image and image tint come from the current skin. The two-argument
 * constructor reads ids from layout attributes. While the view is attached, SkinManager can call
 * applySkin. setImageResource and setSkinImage record the image id in the helper and reapply, so
 * the chosen image follows later skin changes.
 */
package com.opera.android.reader.custom_views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import unnamed.IoUtils;
import unnamed.SkinAttributeHelper;
import unnamed.SkinManager;
import unnamed.Skinnable;

public class SkinImageView extends ImageView implements Skinnable {
	/**
	 * Assigned only by the attribute constructor, and it stays null otherwise.
	 */
	private SkinAttributeHelper skinHelper;
	
	public SkinImageView(Context context) {
		super(context);
	}
	
	public SkinImageView(Context context, AttributeSet attrs) {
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
		
		// image drawable
		if (skinHelper.hasAttribute(1)) {
			int skinResourceId = skinHelper.getResourceId(1);
			this.setImageDrawable(SkinManager.getInstance().getDrawable(getContext(), skinResourceId));
		}

		// tint, applied to the image drawable
		if (skinHelper.hasAttribute(9)) {
			int skinResourceId = skinHelper.getResourceId(9);
			int color = SkinManager.getInstance().getColor(getContext(), skinResourceId);
			// This is the skinned image from the step above when attribute 1 is present. Otherwise
			// it is whatever image the view already shows.
			Drawable bg = this.getDrawable();
			if (bg != null) {
				bg.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				setImageDrawable(bg);
			}
		}
	}

	@Override
	public void setImageResource(int skinResourceId) {
		// The superclass shows the plain resource first. When a helper exists, the id is then
		// stored and resolved again through SkinManager.
		super.setImageResource(skinResourceId);
		// Null while skinHelper is unset, for example in an instance built with the one-argument
		// constructor. In that case only the plain resource is shown.
		if (skinHelper != null) {
			skinHelper.setAttribute(1, skinResourceId);
			applySkin();
		}
	}

	public void setSkinImage(int skinResourceId) {
		this.skinHelper.setAttribute(1, skinResourceId);
		applySkin();
	}
}
