/*
 * Image button that adds the custom rtl drawable state when the language_is_rtl boolean resource
 * is true. State-list drawables can then pick right-to-left variants.
 */
package com.opera.android.custom_views;

import android.content.Context;
import android.util.AttributeSet;

import com.drarino.browser.R;

public class ImageButton extends android.widget.ImageButton {

	public ImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageButton(Context context) {
		super(context);
	}
	
	private static final int[] rtlDrawableStates = new int[] { R.attr.state_rtl };
	
	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		int[] drawableState;
		if (getResources().getBoolean(R.bool.language_is_rtl)) {
			// One extra slot is reserved because rtlDrawableStates holds a single attribute, which
			// mergeDrawableStates copies into the free space at the end of the array.
			drawableState = super.onCreateDrawableState(extraSpace + 1);
			mergeDrawableStates(drawableState, rtlDrawableStates);
		} else {
			drawableState = super.onCreateDrawableState(extraSpace);
		}
		return drawableState;
	}

}
