package com.opera.android.custom_views;

import android.content.Context;
import android.support.v4.view.PagerTabStrip;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The tab strip over a CustomViewPager: the titles of the previous, current and next pages with an
 * indicator under the current one. Each title is at least minTabWidth wide.
 */
public class CustomPagerTabStrip extends PagerTabStrip {
    /** Smallest width of a title, in pixels. */
    protected int minTabWidth;

    /** The current page's title view. */
    protected TextView tabTextView;

    /** Space between the titles, in pixels. */
    protected int tabPadding;

    public CustomPagerTabStrip(Context context) {
        this(context, null);
    }

    public CustomPagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The strip holds the previous, current and next titles in that order.
        tabTextView = (TextView) getChildAt(1);
        tabPadding = getTextSpacing();
        minTabWidth = getResources().getDisplayMetrics().widthPixels / 4;
    }

    public void setIndicatorColor(int color) {
        setTabIndicatorColor(color);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof TextView) {
                ((TextView) getChildAt(i)).setMinWidth(minTabWidth);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
