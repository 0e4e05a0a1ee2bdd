/*
 * A support-library GridLayoutManager with a switch that can turn off vertical scrolling.
 * Scrolling stays allowed until setScrollEnabled(false) is called, and the switch affects only the
 * vertical direction.
 */
package com.opera.android.motivationusercenter.ui.gamelist;

import android.content.Context;
import android.util.AttributeSet;

public class GridLayoutManager extends android.support.v7.widget.GridLayoutManager {
    /**
     * Defaults to true, so a new manager behaves like the base class.
     */
    private boolean scrollEnabled = true;

    public GridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    public GridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setScrollEnabled(boolean enabled) {
        this.scrollEnabled = enabled;
    }

    /**
     * Returns false whenever the switch is off. When it is on, the result comes from the base
     * class, which is already false for a horizontal orientation.
     */
    @Override
    public boolean canScrollVertically() {
        //Similarly you can customize "canScrollHorizontally()" for managing horizontal scroll
        return scrollEnabled && super.canScrollVertically();
    }
}
