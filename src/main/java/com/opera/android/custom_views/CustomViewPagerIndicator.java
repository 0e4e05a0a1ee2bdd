/*
 * Shows the position of a ViewPager by acting as its page change listener, and updates only when a
 * page becomes selected.
 */
package com.opera.android.custom_views;

import android.support.v4.view.ViewPager;
import android.content.Context;
import android.util.AttributeSet;


/**
 * Mirrors the selected ViewPager page as the current indicator index. Scroll offsets and scroll
 * state changes are ignored.
 */
public class CustomViewPagerIndicator extends PageIndicatorView
        implements ViewPager.OnPageChangeListener {
    public CustomViewPagerIndicator(Context context) {
        super(context);
    }

    public CustomViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The page position passes unchanged as the indicator index, so page 0 marks the first
        // indicator.
        setCurrentIndex(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
