package com.opera.android.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import unnamed.TabSwitcher;

public class ScrollableViewPager extends TabSwitcher {

    private boolean swipeLocked;

    public ScrollableViewPager(Context context) {
        super(context);
    }

    public ScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked, touches are never intercepted, so they go to child views instead of
        // starting a swipe.
        return !swipeLocked && super.onInterceptTouchEvent(ev);
    }

    public void setSwipeLocked(boolean locked) {
        swipeLocked = locked;
    }
}
