/*
 * Ease-out curve 1 - (1 - x)^3 that moves fast at first and slows to rest at 1; e.g. 0.5 maps to 1
 * - 0.125 = 0.875.
 */
package com.opera.android.utilities;

import android.view.animation.Interpolator;

public class ReverseCubicInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        boolean inRange;
        if (input < 0.0f || input > 1.0f) {
            inRange = false;
        } else {
            inRange = true;
        }
        // Inputs outside 0 to 1 are caught only when assertions are on; otherwise they are
        // computed as given.
        assert inRange;
        float rInput = 1.0f - input;
        return 1.0f - ((rInput * (rInput * rInput)) * 1.0f);
    }
}
