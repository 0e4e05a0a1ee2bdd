package com.opera.android.utilities;

import android.view.View;

/** Animation helpers shared by views that are dragged sideways. */
public class DrarinoAnimationUtil {

    /** Slides the view back to where it was laid out, over the given milliseconds. */
    public static void resetTranslation(View view, long duration) {
        view.animate().translationX(0).setDuration(duration).setListener(null).start();
    }
}
