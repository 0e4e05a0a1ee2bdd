package com.opera.android;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import unnamed.ScrollContracts;

/**
 * The pages of the search engine panel. It is as tall as its tallest page (the panel wraps its
 * content), and it is the page source of the panel's indicator: the current page and the page
 * count.
 */
public class SearchEnginePanelViewPager extends ViewPager implements ScrollContracts.ScrollRange {
    public SearchEnginePanelViewPager(Context context) {
        super(context);
    }

    public SearchEnginePanelViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(widthMeasureSpec, heightMeasureSpec);
            height = Math.max(height, child.getMeasuredHeight());
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setObserver(final ScrollContracts.ScrollObserver observer) {
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                observer.onPositionChanged(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == SCROLL_STATE_IDLE) {
                    observer.onPositionSettled(getCurrentItem());
                }
            }
        });
    }

    /** The page shown now. */
    @Override
    public int getMinScroll() {
        return getCurrentItem();
    }

    /** The number of pages. */
    @Override
    public int getMaxScroll() {
        return getAdapter() == null ? 0 : getAdapter().getCount();
    }
}
