package com.opera.android.utilities;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Animates the width of a View.
 */
public class ViewWidthAnimator extends ValueAnimator {
    private final FrameLayout.LayoutParams layoutParams;
    private final View view;
    private final int collapsedWidth;
    private final int expandedWidth;
    private final int collapsedLeftMargin;
    private final int expandedLeftMargin;
    private final boolean keepLeft;
    private final int leftDelta;
    private final int rightDelta;
    private boolean expanded;

    /**
     * @param expandedWidth      expanded width
     * @param expandedLeftMargin expanded left margin
     * @param leftDelta          left margin animation delta. Use positive values if this animator
     *                           is used to expand from right to left; negative otherwise
     * @param rightDelta         right margin animation delta. Use positive values if this animator
     *                           is used to expand from left to right; negative otherwise
     * @param keepLeft           set to true if left position should be kept; right position will be
     *                           kept otherwise
     */
    public ViewWidthAnimator(View view, int expandedWidth, int expandedLeftMargin, int leftDelta,
            int rightDelta, boolean keepLeft) {
        this.view = view;
        // The view's layout params must be FrameLayout.LayoutParams, or this cast throws. The same
        // params object is changed in place on every frame.
        layoutParams = (FrameLayout.LayoutParams) this.view.getLayoutParams();
        // The collapsed state is whatever the layout held at construction time. Cancelling returns
        // the view to it.
        collapsedWidth = layoutParams.width;
        collapsedLeftMargin = layoutParams.leftMargin;
        this.keepLeft = keepLeft;
        this.leftDelta = leftDelta;
        this.rightDelta = rightDelta;
        if (this.keepLeft) {
            this.expandedLeftMargin = expandedLeftMargin;
            this.expandedWidth = expandedWidth;
        } else {
            // With keepLeft false, the expanded values are moved out by the deltas so the same
            // interpolation can pull them back in. Example: margin 100, width 200, leftDelta 20,
            // rightDelta 10 gives a stored margin of 80 and width of 230.
            this.expandedLeftMargin = expandedLeftMargin - this.leftDelta;
            this.expandedWidth = expandedWidth + this.leftDelta + this.rightDelta;
        }

        // Animates the fraction from 0 to 1: 0 applies the expanded layout and 1 applies the
        // collapsed layout.
        setFloatValues(0, 1);
        addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();

                applyFraction(fraction);
            }
        });
    }

    @Override
    public void cancel() {
        super.cancel();
        // Restores the collapsed layout, but only if the expanded layout was applied at fraction
        // 0.
        collapse();
    }

    private void applyFraction(float fraction) {
        // Only the exact end fractions switch the expanded flag. Frames in between set the layout
        // directly and leave the flag alone.
        if (fraction == 0) {
            expand();
        } else if (fraction == 1) {
            collapse();
        } else {
            // Each delta is scaled and then truncated toward zero on its own, so the width and
            // margin can be off by one pixel from an exact interpolation.
            float leftDelta = this.leftDelta * fraction;
            float rightDelta = this.rightDelta * fraction;
            int width;
            int leftMargin;
            if (keepLeft) {
                width = this.expandedWidth + (int) leftDelta + (int) rightDelta;
                leftMargin = this.expandedLeftMargin - (int) leftDelta;
            } else {
                width = this.expandedWidth - (int) leftDelta - (int) rightDelta;
                leftMargin = this.expandedLeftMargin + (int) leftDelta;
            }

            applyLayout(width, leftMargin);
        }
    }

    private void applyLayout(int width, int leftMargin) {
        // setLayoutParams is called only when a value changes, which avoids a layout request on
        // frames that round to the same pixels.
        if (layoutParams.width != width || layoutParams.leftMargin != leftMargin) {
            layoutParams.width = width;
            layoutParams.leftMargin = leftMargin;
            view.setLayoutParams(layoutParams);
        }
    }

    private void expand() {
        if (!expanded) {
            expanded = true;
            applyLayout(expandedWidth, expandedLeftMargin);
        }
    }

    private void collapse() {
        if (expanded) {
            expanded = false;
            applyLayout(collapsedWidth, collapsedLeftMargin);
        }
    }
}
