/*
 * A scroll view that stretches its first child so the content is at least minScrollRange pixels
 * taller than the padded viewport, which guarantees at least that much scroll distance.
 */
package com.opera.android.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MinScrollRangeScrollView extends ObservableScrollView {
    /**
     * Extra height in pixels beyond the viewport. It stays 0 unless assigned elsewhere, in which
     * case the child is made at least as tall as the viewport.
     */
    private int minScrollRange;

    public MinScrollRangeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MinScrollRangeScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (getChildCount() > 0) {
            View child = getChildAt(0);
            // For example, a measured height of 1000, padding of 20 top and 20 bottom, and a range
            // of 100 give a target of 1060. A child measured at 700 is remeasured to exactly 1060;
            // one at 1200 is left alone.
            int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom() + minScrollRange;
            if (child.getMeasuredHeight() < height) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();

                // Only the height is forced. The width still follows the child's own layout width,
                // less the horizontal padding.
                int childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec,
                        getPaddingLeft() + getPaddingRight(), lp.width);
                int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height,
                        MeasureSpec.EXACTLY);

                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
        }
    }
}
