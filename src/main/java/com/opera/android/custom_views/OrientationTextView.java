/*
 * A text view that adds one extra drawable state once orientation is applied, so state-list
 * drawables can pick a variant for it. The constructors call applyOrientation, which sets the flag
 * and makes the framework rebuild the state through onCreateDrawableState.
 */
package com.opera.android.custom_views;

import android.content.Context;
import android.util.AttributeSet;

import com.opera.android.nightmode.NightModeTextView;

import unnamed.Orientable;

public class OrientationTextView extends NightModeTextView implements Orientable {
    private static final int orientationState[] = {2130771981};
    private boolean orientationApplied;

    public OrientationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyOrientation();
    }

    public OrientationTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        applyOrientation();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        final int[] drawableState;
        if (orientationApplied) {
            // Reserves room for the extra entry before merging it in. For example, an extraSpace
            // of 2 requests three spare slots.
            drawableState = super.onCreateDrawableState(extraSpace + orientationState.length);
            mergeDrawableStates(drawableState, orientationState);
        } else {
            drawableState = super.onCreateDrawableState(extraSpace);
        }
        return drawableState;
    }

    private void applyOrientation() {
        // Always true, so only the first call changes the flag from false and triggers
        // refreshDrawableState; later calls do nothing.
        boolean isLtrPresent = true;
        if (isLtrPresent != orientationApplied) {
            orientationApplied = isLtrPresent;
            refreshDrawableState();
        }
    }
}
