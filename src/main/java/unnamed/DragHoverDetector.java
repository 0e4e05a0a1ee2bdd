package unnamed;

import android.content.res.Resources;
import android.os.SystemClock;

/**
 * Tells its listener where a drag rests. update() is called with each move: it answers 0 when
 * the drag has moved on to a new spot (the owner then posts this runnable for the whole hover
 * delay) and -1 while the drag stays near the spot (the posted runnable stays as it is). When
 * the runnable runs, the listener hears the spot.
 */
public class DragHoverDetector implements Runnable {

    public interface Listener {
        void onHover(float x, float y);
    }

    /** How far, in pixels, a drag may wander and still rest on the same spot. */
    private static final float SLOP = 8 * Resources.getSystem().getDisplayMetrics().density;

    private final Listener listener;
    private float x;
    private float y;
    private long since = -1;

    public DragHoverDetector(Listener listener) {
        this.listener = listener;
    }

    public int update(float newX, float newY) {
        if (since < 0 || Math.abs(newX - x) > SLOP || Math.abs(newY - y) > SLOP) {
            x = newX;
            y = newY;
            since = SystemClock.uptimeMillis();
            return 0;
        }
        return -1;
    }

    public void reset() {
        since = -1;
    }

    @Override
    public void run() {
        if (since >= 0) {
            listener.onHover(x, y);
        }
    }
}
