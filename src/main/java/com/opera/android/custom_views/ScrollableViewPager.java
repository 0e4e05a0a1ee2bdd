/*
 * A ViewPager whose swiping can be switched off with setSwipeLocked. While locked,
 * onInterceptTouchEvent returns false without consulting the pager, so the pager does not take a
 * drag away from its children.
 */
package com.opera.android.custom_views;

import android.support.v4.view.ViewPager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;


public class ScrollableViewPager extends ViewPager {

    private boolean swipeLocked;

    public ScrollableViewPager(Context context) {
        super(context);
    }

    public ScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !swipeLocked && super.onInterceptTouchEvent(ev);
    }

    public void setSwipeLocked(boolean locked) {
        swipeLocked = locked;
    }
}
