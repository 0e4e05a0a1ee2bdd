/*
 * A ScrollView that carries the night-mode states in its drawable state while its flag is on, so a
 * state-list background can follow night mode. The flag is synced from settings on attach and
 * after a temporary detach, and setNightMode rebuilds the state only when the flag changes.
 */
package com.opera.android.nightmode;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.opera.android.settings.SettingsManager;

import unnamed.NightModeHelper;
import unnamed.NightModeListener;

public class NightModeScrollView extends ScrollView implements NightModeListener {

	protected boolean nightMode;

	public NightModeScrollView(Context context) {
		super(context);
	}

	public NightModeScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public NightModeScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setNightMode(boolean night) {
		if (night == this.nightMode)
			return;

		this.nightMode = night;

		this.refreshDrawableState();
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		int[] drawableStates = super.onCreateDrawableState(extraSpace + (this.nightMode ? NightModeHelper.nightModeState.length : 0));
		if (this.nightMode)
			mergeDrawableStates(drawableStates, NightModeHelper.nightModeState);
		return drawableStates;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!this.isInEditMode()) {
			setNightMode(SettingsManager.getInstance().isNightModeEnabled());
		}
	}

	@Override
	public void onFinishTemporaryDetach() {
		super.onFinishTemporaryDetach();
		// A temporarily detached view may miss a settings change, so the value is read again when
		// the view comes back.
		if (!this.isInEditMode()) {
			setNightMode(SettingsManager.getInstance().isNightModeEnabled());
		}
	}
}
