package com.opera.android.custom_views;

import android.content.Context;
import android.util.AttributeSet;

import unnamed.TabSwitcher;

/**
 * Mirrors the selected TabSwitcher page as the current indicator index. Scroll offsets and scroll
 * state changes are ignored.
 */
public class CustomViewPagerIndicator extends PageIndicatorView
        implements TabSwitcher.OnPageChangeListener {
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
        setCurrentIndex(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
