/*
 * Supplies a BaseViewPager whose pages come from a GuidePageAdapter, passing the scroll-down flag
 * through unchanged. Both constructors defer wholly to the base class.
 */
package com.opera.android;

import android.content.Context;
import android.util.AttributeSet;

public class DrarinoGuideViewPager extends BaseViewPager {

    public DrarinoGuideViewPager(Context context) {
        super(context);
    }

    public DrarinoGuideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected PageAdapter createPageAdapter(Context context, boolean mustScrollDown) {
        return new GuidePageAdapter(context, mustScrollDown);
    }
}
