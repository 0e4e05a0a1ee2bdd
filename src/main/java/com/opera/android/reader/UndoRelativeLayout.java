/*
 * Relative layout that passes its enabled state on to its undo button and close view, so both
 * follow the layout.
 */
package com.opera.android.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.drarino.browser.R;

public class UndoRelativeLayout extends RelativeLayout {

	public UndoRelativeLayout(Context context) {
		this(context, null);
	}

	public UndoRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public UndoRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		// Both views must be children of this layout. If one is missing, findViewById returns null
		// and the call throws.
		findViewById(R.id.undoLayoutButton).setEnabled(enabled);
		findViewById(R.id.undoLayoutClose).setEnabled(enabled);
	}
}
