/*
 * Contract for gesture detectors fed MotionEvents and reporting to a TouchListener.
 */
package unnamed;

import android.view.MotionEvent;

public interface TouchDetector
{
    void setListener(TouchListener listener);
    boolean onTouchEvent(MotionEvent e);
    boolean isInProgress();
    boolean isScaling();
}
