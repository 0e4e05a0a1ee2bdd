/*
 * Chooses a detector by Android API level: BaseTouchDetector below Eclair (API 5),
 * MultiTouchDetector for API 5 to 7, and FroyoTouchDetector from API 8 on. It then attaches the
 * listener.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

public final class TouchDetectorFactory
{
    public static TouchDetector create(Context context, TouchListener listener)
    {
        TouchDetector detector;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR)
            detector = new BaseTouchDetector(context);
        else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            detector = new MultiTouchDetector(context);
        else
            detector = new FroyoTouchDetector(context);

        detector.setListener(listener);
        return detector;
    }
}
