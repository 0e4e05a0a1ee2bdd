/*
 * A keyboard-detecting frame layout for search that changes only which detector is created,
 * returning a KeyboardDetector built with the given initial keyboard state.
 */
package com.opera.android;

import android.content.Context;
import android.util.AttributeSet;

import com.opera.android.custom_views.KeyboardDetectingFrameLayout;

import unnamed.KeyboardDetector;

public class SearchKeyboardDetectingFrameLayout extends KeyboardDetectingFrameLayout {

	public SearchKeyboardDetectingFrameLayout(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public SearchKeyboardDetectingFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected final Object createKeyboardDetector(boolean isKeyboardShown) {
		return new KeyboardDetector(isKeyboardShown);
	}	
	
}
