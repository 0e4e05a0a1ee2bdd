/*
 * A text view that adds the night-mode states to its drawable state and tints its compound
 * drawables and background from color state lists read from the NightMode styleable attributes.
 * Whenever the drawable state changes, or new compound drawables are set, the color for the
 * current state is picked and applied as a multiply color filter, so a night state can darken or
 * recolor icons. The night flag is synced from settings on attach and after a temporary detach.
 */
package com.opera.android.nightmode;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.opera.android.R;
import com.opera.android.settings.SettingsManager;

import unnamed.NightModeHelper;
import unnamed.NightModeListener;
import unnamed.StatefulTextView;

public class NightModeTextView extends StatefulTextView implements NightModeListener {
	protected boolean nightMode;

	private ColorStateList drawableTint;
	private ColorStateList backgroundTint;

	/**
	 * Built without attributes, neither tint list is read, so both stay null and no tint is ever
	 * applied.
	 */
	public NightModeTextView(Context context) {
		super(context);
	}

	public NightModeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initStateHelper(context, attrs);
	}

	public NightModeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initStateHelper(context, attrs);
	}

	private void initStateHelper(Context context, AttributeSet attrs) {
		TypedArray tintTypedArray = context.obtainStyledAttributes(attrs, R.styleable.NightMode);

		final int attrCount = tintTypedArray.getIndexCount();
		for (int i = 0; i < attrCount; ++i) {
			final int attr = tintTypedArray.getIndex(i);

			switch (attr) {
				case 3: // background tint attribute
					backgroundTint = tintTypedArray.getColorStateList(attr);
					break;
				case 4: // compound drawable tint attribute
					drawableTint = tintTypedArray.getColorStateList(attr);
					break;
			}
		}
		tintTypedArray.recycle();
	}

	@Override
	public void setNightMode(boolean night) {
		if (night == nightMode) {
			return;
		}

		nightMode = night;

		this.refreshDrawableState();
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		super.setCompoundDrawables(left, top, right, bottom);

		// New drawables have no filter yet, so the tint for the current state is applied to them
		// right away instead of waiting for the next state change.
		refreshState();
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		if (nightMode) {
			int[] drawableStates = super.onCreateDrawableState(extraSpace + NightModeHelper.nightModeState.length);
			mergeDrawableStates(drawableStates, NightModeHelper.nightModeState);

			return drawableStates;
		} else {
			return super.onCreateDrawableState(extraSpace);
		}
	}

	@Override
	public void drawableStateChanged() {
		super.drawableStateChanged();

		refreshState();
		applyBackgroundTint();
	}

	private void applyTint(Drawable[] drawables, ColorStateList tint) {
		if (tint != null) {
			// A state not listed in the tint falls back to -1, which as an ARGB int is opaque
			// white, and multiplying by white leaves the drawable's colors unchanged.
			int color = tint.getColorForState(getDrawableState(), -1);
			for (Drawable d : drawables) {
				if (d != null) {
					d.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				}
			}
		}
	}

	protected void refreshState() {
		applyTint(getCompoundDrawables(), drawableTint);
	}

	private void applyBackgroundTint() {
		applyTint(new Drawable[]{getBackground()}, backgroundTint);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!this.isInEditMode()) {
			setNightMode(SettingsManager.getInstance().isNightModeEnabled());
		}
	}

	@Override
	public void onFinishTemporaryDetach() {
		super.onFinishTemporaryDetach();
		if (!this.isInEditMode()) {
			setNightMode(SettingsManager.getInstance().isNightModeEnabled());
		}
	}
}
