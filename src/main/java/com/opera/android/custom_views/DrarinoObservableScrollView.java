/*
 * Restarts a 100 ms timer on every scroll change while a scroll stop listener is set, so
 * scrollStopRunnable is posted only after scrolling has gone quiet.
 */
package com.opera.android.custom_views;

import android.content.Context;
import android.util.AttributeSet;

public class DrarinoObservableScrollView extends ObservableScrollView {
	public DrarinoObservableScrollView(Context context) {
		super(context);
	}

	public DrarinoObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DrarinoObservableScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	ScrollStopListener scrollStopListener;
	private final Runnable scrollStopRunnable = new ScrollStopRunnable(this);

	@Override
	protected void onScrollChanged(int x, int y, int ox, int oy) {
		super.onScrollChanged(x, y, ox, oy);
		if (scrollStopListener != null) {
			// Removing the pending runnable before posting it again pushes it back on each scroll
			// event. It then runs once, 100 ms after the last change, rather than once per event.
			removeCallbacks(scrollStopRunnable);
        	postDelayed(scrollStopRunnable, 100);
		}
	}

	public void setScrollStopListener(ScrollStopListener listener) {
		scrollStopListener = listener;
	}
}
