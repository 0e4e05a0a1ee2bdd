package com.opera.android.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A {@link MirroredViewPager} that ignores exceptions thrown while handling touch events.
 */
public class ViewPagerEx extends MirroredViewPager {

    /** Whether this view currently accepts/responds to touches. */
    private boolean touchEnabled = true;

    public ViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With touch disabled, nothing is intercepted, so events reach the children.
        if (!touchEnabled) {
            return false;
        }

        // Any Exception from the pager is treated as not intercepted or not handled, and false is
        // returned. Errors still propagate.
        try {
            return super.onInterceptTouchEvent(event);
        } catch (Exception e) {
            // Ignore failures of the base class's touch handling
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!touchEnabled) {
            return false;
        }

        try {
            return super.onTouchEvent(ev);
        } catch (Exception e) {
            // Ignore failures of the base class's touch handling
        }

        return false;
    }
}
