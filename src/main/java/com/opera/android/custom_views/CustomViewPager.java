package com.opera.android.custom_views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The app's ViewPager: it keeps its adapter in a field that the pages' strip reads, and tells
 * how long its last page change takes to settle.
 */
public class CustomViewPager extends ViewPager {

    /** ViewPager's longest settle time, and its time per page crossed, in milliseconds. */
    private static final int MAX_SETTLE_DURATION = 600;
    private static final int SETTLE_DURATION_PER_PAGE = 100;

    public PagerAdapter adapter;
    private int lastScrollDuration;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        super.setAdapter(adapter);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (smoothScroll) {
            int pages = Math.abs(item - getCurrentItem());
            lastScrollDuration = Math.min((pages + 1) * SETTLE_DURATION_PER_PAGE, MAX_SETTLE_DURATION);
        } else {
            lastScrollDuration = 0;
        }
        super.setCurrentItem(item, smoothScroll);
    }

    /**
     * How long the last setCurrentItem takes to settle: 0 without smooth scrolling, else 100 ms
     * per page crossed plus 100, at most 600.
     */
    public int getLastScrollDuration() {
        return lastScrollDuration;
    }
}
