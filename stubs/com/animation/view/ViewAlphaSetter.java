/*
 * Stand-in: an animation library's view helper, under the name that the code uses: the vertical
 * offset of a view that was moved by animation, read through the served nineoldandroids.
 */
package com.animation.view;

import android.view.View;

import com.nineoldandroids.view.ViewHelper;

public final class ViewAlphaSetter {
    private ViewAlphaSetter() {
    }

    public static float getOffset(View view) {
        return ViewHelper.getTranslationY(view);
    }
}
