/*
 * A plain View whose drawable state includes the night-mode states while its flag is on, so
 * state-list backgrounds drawn on it can switch. setNightMode refreshes the state only when the
 * flag changes. The setting is read again on attach and after a temporary detach, except in the
 * layout editor.
 */
package com.opera.android.nightmode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.opera.android.settings.SettingsManager;

import unnamed.NightModeHelper;
import unnamed.NightModeListener;

public class NightModeView extends View implements NightModeListener { 
	
	protected boolean nightMode;

	public NightModeView(Context context) {
		super(context);
	}

	public NightModeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NightModeView(Context context, AttributeSet attrs, int defStyle) {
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

		
		// The parent must be asked for extra slots first, since mergeDrawableStates copies the
		// night states into the end of the returned array.
		int[] drawableStates = super.onCreateDrawableState(extraSpace + (nightMode ? NightModeHelper.nightModeState.length : 0));
		if (nightMode)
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
		if (!this.isInEditMode()) {
			setNightMode(SettingsManager.getInstance().isNightModeEnabled());
		}
	}
}
