/*
 * A page indicator that, when handed a start-page pager, registers itself as that pager's
 * indicator, takes its page count and requests a new layout.
 */
package com.opera.android.startpage;

import android.content.Context;
import android.util.AttributeSet;

import com.opera.android.custom_views.CustomViewPagerIndicator;

import unnamed.IndicatedPager;

public class StartPagePageIndicator extends CustomViewPagerIndicator {

    public StartPagePageIndicator(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public StartPagePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void setViewPager(IndicatedPager view) {
        viewPager = view;
        if (viewPager != null) {
            ((StartPageViewPager) viewPager).indicator = this;
            setPageCount(viewPager.getCount());
            requestLayout();
        }
    }

}
