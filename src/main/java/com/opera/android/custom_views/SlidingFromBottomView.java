package com.opera.android.custom_views;

import android.content.Context;
import android.util.AttributeSet;

import com.opera.android.utilities.DisplayUtil;

import unnamed.FractionFrameLayout;

/**
 * A FractionFrameLayout that shifts in the relative fraction of height to view height. When set to
 * 0, the view will be shifted down by its full height, and when set to 1, it will be displayed
 * fully.
 * <p>
 * Sliding is performed by translating the view's Y value.
 */
public class SlidingFromBottomView extends FractionFrameLayout {

    public SlidingFromBottomView(Context context) {
        super(context);
    }

    public SlidingFromBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingFromBottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setFraction(float fraction) {
        super.setFraction(fraction);

        int totalHeight = getHeight();
        // Before layout the height is 0, so the display height is used to keep the view below the
        // screen. Example: height 600 and fraction 0.25 give a shift of 450.
        float translationY = totalHeight != 0 ? totalHeight * (1 - fraction) : DisplayUtil.getScreenSize().y;
        setTranslationY(translationY);
    }

}
