/*
 * Stand-in: the view-property helper of an animation library, under the name that the code
 * uses. It hands on to the served nineoldandroids ViewHelper.
 */
package com.anim.view;

import android.view.View;

import com.nineoldandroids.view.ViewHelper;

public final class ViewAlpha {
    private ViewAlpha() {
    }

    public static void setAlpha(View view, float alpha) {
        ViewHelper.setAlpha(view, alpha);
    }
}
