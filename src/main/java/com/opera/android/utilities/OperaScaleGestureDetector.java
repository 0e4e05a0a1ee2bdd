/*
 * Scale gesture detector that, below Ice Cream Sandwich, passes single-pointer events on only
 * while a scale is in progress; on newer releases every event goes to the platform detector.
 */
package com.opera.android.utilities;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class OperaScaleGestureDetector extends ScaleGestureDetector {
    public OperaScaleGestureDetector(Context context, ScaleGestureDetector.OnScaleGestureListener listener) {
        super(context, listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // True only when the event was passed on and the base detector reports it handled.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH || event.getPointerCount() > 1 || isInProgress()) && super.onTouchEvent(event)) {
            return true;
        }
        return false;
    }
}
