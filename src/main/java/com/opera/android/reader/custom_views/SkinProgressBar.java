/*
 * Progress bar whose background, progress drawable and progress tint come from the current skin.
 * The two-argument constructor reads the ids from layout attributes. While the bar is attached,
 * SkinManager can call applySkin. Each time the progress drawable is replaced or tinted,
 * setTintedDrawable copies over the old bounds and resets the drawable level to match the current
 * progress, so the fill stays where it was.
 */
package com.opera.android.reader.custom_views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import unnamed.IoUtils;
import unnamed.SkinAttributeHelper;
import unnamed.SkinManager;
import unnamed.Skinnable;

public class SkinProgressBar extends ProgressBar implements Skinnable {
	private SkinAttributeHelper skinHelper;
	
	public SkinProgressBar(Context context) {
		super(context);
	}
	
	public SkinProgressBar(Context context, AttributeSet attrs) {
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

	/**
	 * Drawable levels run from 0 to 10000, and full progress maps to 10000.
	 */
	private static final int ANDROID_PROGRESS_SCALE = 10000;

	// Sets the progress drawable keeping its bounds and the current progress level;
	// for a LayerDrawable the level goes to the layer with id "android.R.id.progress"
	private void setTintedDrawable(final Drawable drawable) {
		// The bounds are read before the swap and copied onto the new drawable afterwards, so it
		// covers the same area as the drawable it replaces.
		Rect bounds = getProgressDrawable().getBounds();
		setProgressDrawable(drawable);
		getProgressDrawable().setBounds(bounds);
		float ratio = 0.0f;
		// A max of 0 leaves ratio at 0 and the level at 0. For example, progress 30 of max 120
		// gives ratio 0.25 and level 2500.
		if (getMax() > 0) {
			ratio = (float) getProgress() / getMax();
		}
		Drawable progressDrawable = null;
		if (drawable instanceof LayerDrawable) {
			// In a layered drawable only the progress layer gets the new level. The other layers
			// keep their own levels.
			progressDrawable = ((LayerDrawable) drawable).findDrawableByLayerId(android.R.id.progress);
		}
		if (progressDrawable == null) {
			progressDrawable = drawable;
		}
		progressDrawable.setLevel((int) (ratio * ANDROID_PROGRESS_SCALE));
		refreshDrawableState();
	}

	@Override
	public final void applySkin() {		
		// background drawable
		if (skinHelper.hasAttribute(2)) {
			int skinResourceId = skinHelper.getResourceId(2);
			IoUtils.setBackgroundCompat(this, SkinManager.getInstance().getDrawable(getContext(), skinResourceId));
		}		
		// progress drawable
		if (skinHelper.hasAttribute(6)) {
			int skinResourceId = skinHelper.getResourceId(6);
			final Drawable drawable = SkinManager.getInstance().getDrawable(getContext(), skinResourceId);
			// The tint step below then filters this newly installed drawable.
			setTintedDrawable(drawable);
		}
		// tint, applied to the progress drawable
		if (skinHelper.hasAttribute(9)) {
			int skinResourceId = skinHelper.getResourceId(9);
			int color = SkinManager.getInstance().getColor(getContext(), skinResourceId);
			Drawable progressDrawable = getProgressDrawable();
			if (progressDrawable != null) {
				progressDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				// The filtered drawable goes back through setTintedDrawable, which keeps the
				// bounds and sets the level again.
				setTintedDrawable(progressDrawable);
			}
		}
	}
}
