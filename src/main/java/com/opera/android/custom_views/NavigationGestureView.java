package com.opera.android.custom_views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.opera.android.browser.NavigationCommand;
import com.opera.android.browser.NavigationDirection;
import com.opera.android.MessageBus;
import com.opera.android.utilities.ReflectUtils;

public class NavigationGestureView extends FrameLayout implements OnGestureListener {

	/** When set, fling gestures are ignored */
	private static boolean ignoreFling = false;

	/** Density of the current display */
	private float density = 1.0f;
	
	/** Gesture detector */
	private GestureDetector gestureDetector;
	
	/** Constructor */
	public NavigationGestureView(Context context) {
		super(context);
		init(context);
	}
	/** Constructor */
	public NavigationGestureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	/** Constructor */
	public NavigationGestureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Initialization code for the view. Sets up the gesture listener and
	 * density information.
	 */
	private void init(Context context) {
		// Get the display density
		Resources res = context.getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		density = metrics.density;
		
		// Set up the gesture detector
		gestureDetector = new GestureDetector(context.getApplicationContext(), this);
		// GestureDetector calls onFling only above mMinimumFlingVelocity, so lowering it lets
		// slower flings reach the dp-based 60 threshold in onFling.
		ReflectUtils.setField(gestureDetector, "mMinimumFlingVelocity", 25);
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning false on down leaves the gesture with the children; only a matching fling
		// makes the detector return true.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		// This flag is static, so setIgnoreFling affects every instance.
		if (ignoreFling) {
			return false;
		}
		// Horizontal travel in dp; negative means a leftward swipe, which maps to FORWARD.
		// Example: -60 px at density 2 gives -30 dp, past the 20 dp threshold.
		float dpDiff = (e2.getRawX() - e1.getRawX()) / density;
		
		// Do nothing if we have travelled less than a threshold distance
		if (Math.abs(dpDiff) > 20) {
			// Do not attempt to navigate if active view can be scrolled in that direction
			if (!canScroll(dpDiff < 0)) {
				// Check velocity is above threshold
				if (Math.abs(velocityX/density) >= 60) {
					// Only navigate on very straight swipes
					if (isStraightSwipe(e1, e2)) {
						// Post message to trigger page navigation
						MessageBus.post(new NavigationCommand(dpDiff < 0 ? NavigationDirection.FORWARD : NavigationDirection.BACK));
						return true;
					}
				}
			}
		}

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	/** Gets the allowed distance, in dp, of a point from a straight swipe given the change in x co-ordinates */
	public float getSlopTolerance(float dx) {
		// Tolerance grows by 40 per 200 of dx. Example: dx of 100 gives 20, and dx of 400 gives
		// 80.
		return Math.abs(dx)/200 * 40;
	}

	/**
	 *  Touch points tracked during a gesture, sampled to check that a swipe is straight
	 */
	private int pointerCount = 0;
	private final PointF[] touchPoints = new PointF[32];
	
	/**
	 * Check to see if the user is carrying out a very straight swipe (slope below 0.67)
	 * and that the sampled points have not strayed too far from the line
	 */
	private boolean isStraightSwipe(MotionEvent e1, MotionEvent e2) {
		
		// Raw coordinates match the frame of the cached touchPoints. onFling calls this only after
		// more than 20 dp of x travel, so the x difference is never zero.
		float fx2 = e2.getRawX();
		float fy2 = e2.getRawY();
		float fx1 = e1.getRawX();
		float fy1 = e1.getRawY();
		
		// Calculate the slope of the line y = mx + c by using two points: m = delty / deltx
		float m = (fy2 - fy1)/(fx2 - fx1);
		
		// Slope must be less than 0.67, tan(33.7 deg) = 2/3
		if (Math.abs(m) >= 0.67f) {
			return false;
		}
		
		// Calculate the x range of the line
		float min0 = Math.min(fx2, fx1);
		float max0 = Math.max(fx2, fx1);
		
		// Calculate the y intercept of the line: c = y1 - mx1
		float c = (fx2*fy1 - fy2*fx1)/(fx2 - fx1);

		// We also need to check that every point in between events lies reasonably close to the line
		int maxPoints = 8;
		// Samples about 8 points. Example: 32 cached points give a step of 4, and 12 give
		// round(1.5) = 2. With no cached moves, the swipe counts as straight.
		int g = (pointerCount < maxPoints) ? 1 : Math.round(pointerCount / (float)maxPoints);
		float tol = getSlopTolerance(fx2 - fx1);
		for (int i = 0; i < pointerCount; i += g) {
			final PointF p = touchPoints[i];
			
			// Fail early
			if (p.x < min0 || p.x > max0) {
				// A point outside the x span of the two events fails, such as a swipe that
				// overshoots and comes back.
				return false;
			}
			
			// Point to line distance formula: = abs(Ax + By + C) / sqrt(A^2 + B^2)
			float dist = Math.abs(m*p.x + c - p.y) / (float) Math.sqrt(m*m + 1);
			
			// Adjust in dip
			dist /= density;
			
			// Check if we are too far away
			if (dist > tol) {
				return false;
			}
		}

		// It is a valid straight line
		return true;
	}
	
	public boolean canScroll(boolean leftToRight) {
		// Children are checked last first. The first visible Scrollable decides alone; otherwise a
		// true ViewCompat.a result for any visible child counts.
		for (int i = getChildCount() - 1; i >= 0; --i) {
			View v = getChildAt(i);
			if (v.getVisibility() == View.VISIBLE) {
				if (v instanceof Scrollable) {
					return ((Scrollable) v).canScroll(leftToRight);
				}
				if (ViewCompat.a(v, leftToRight ? 1 : -1)) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Points are cached here, before the detector sees the event, so onFling can read the
		// moves of the current gesture. A true result from the detector makes this view take the
		// rest of the gesture.
		switch (ev.getAction()) {
		case (MotionEvent.ACTION_DOWN):
			// Start caching points
			pointerCount = 0;
			break;
		case (MotionEvent.ACTION_MOVE):
			// Cache the event position
			if (pointerCount < 32) {
				if (touchPoints[pointerCount] == null) {
					touchPoints[pointerCount] = new PointF(ev.getRawX(), ev.getRawY());
				} else {
					touchPoints[pointerCount].x = ev.getRawX();
					touchPoints[pointerCount].y = ev.getRawY();
				}
				pointerCount++;
			}
		}
		
		// This swallows the fling event if required
		return gestureDetector.onTouchEvent(ev) ? true : super.onInterceptTouchEvent(ev);
	}
	
	public static void setIgnoreFling(boolean ignoreFling_in) {
		ignoreFling = ignoreFling_in;

	}	
}
