/*
 * Image button whose drawable state gains the private_mode attribute while its private flag is
 * set, so state-list drawables can show a private look. setPrivateMode changes the flag and asks
 * the view to rebuild its drawable state.
 */
package com.opera.android.custom_views;

import android.content.Context;
import android.util.AttributeSet;

import com.drarino.browser.R;

public class PrivateStateButton extends android.widget.ImageButton {

	public PrivateStateButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PrivateStateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PrivateStateButton(Context context) {
		super(context);
	}
	
	private static final int[] privateModeState = new int[] { R.attr.private_mode };

	private boolean privateMode;
	
	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		int[] drawableState;
		if (privateMode) {
			// Reserving privateModeState.length extra slots gives mergeDrawableStates room to
			// append the attribute after the base states.
			drawableState = super.onCreateDrawableState(extraSpace + privateModeState.length);
			mergeDrawableStates(drawableState, privateModeState);
		} else {
			drawableState = super.onCreateDrawableState(extraSpace);
		}
		return drawableState;
	}

	public void setPrivateMode(boolean privateMode) {
		// When the value is unchanged, the refresh is skipped, so repeated calls with the same
		// flag cost nothing.
		if (privateMode != this.privateMode) {
			this.privateMode = privateMode;
			refreshDrawableState();
		}
	}
}
