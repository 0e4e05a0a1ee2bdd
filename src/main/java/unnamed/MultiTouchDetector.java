/*
 * Keeps gesture tracking on one chosen pointer during multi-touch input. onTouchEvent updates the
 * tracked pointer id on down, pointer-up, up and cancel actions, resolves that pointer's index in
 * the current event, then delegates to BaseTouchDetector, whose coordinate reads go through
 * getTouchX and getTouchY at that index.
 */
package unnamed;

import android.content.Context;
import android.view.MotionEvent;

public class MultiTouchDetector extends BaseTouchDetector
{
    /**
     * Id of the tracked pointer; INVALID_POINTER_ID between gestures.
     */
    private int pointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * Index of the tracked pointer in the current event, refreshed on every onTouchEvent.
     */
    private int pointerIndex = 0;

    public MultiTouchDetector(Context context)
    {
        super(context);
    }

    @Override
    float getTouchX(MotionEvent event)
    {
        //noinspection EmptyCatchBlock
        try
        {
            // An index of -1 or one past the event's pointers makes getX throw, so the fallback
            // reads the first pointer.
            return event.getX(pointerIndex);
        }
        catch (Exception e)
        {
        }

        return event.getX();
    }

    @Override
    float getTouchY(MotionEvent event)
    {
        //noinspection EmptyCatchBlock
        try
        {
            return event.getY(pointerIndex);
        }
        catch (Exception e)
        {
        }

        return event.getY();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
        case MotionEvent.ACTION_DOWN:
            pointerId = event.getPointerId(0);
            break;

        case MotionEvent.ACTION_POINTER_UP:
            int sourceIndex = MotionEventHelper.getPointerIndex(event.getAction());
            if (event.getPointerId(sourceIndex) == pointerId)
            {
                // This was our active pointer going up. Choose a new
                // active pointer and adjust accordingly.
                int i = sourceIndex == 0 ? 1 : 0;
                // With pointers at indices 0 and 1, lifting index 0 moves tracking to index 1, and
                // lifting index 1 moves it to index 0.
                pointerId = event.getPointerId(i);

                // The stored last position is taken from the new pointer, so it matches the
                // pointer now tracked.
                lastTouchX = event.getX(i);
                lastTouchY = event.getY(i);
            }
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            pointerId = MotionEvent.INVALID_POINTER_ID;
            break;
        }

        // With no tracked pointer, pointer id 0 is looked up; findPointerIndex returns -1 when the
        // id is absent.
        pointerIndex = event.findPointerIndex(pointerId != MotionEvent.INVALID_POINTER_ID ? pointerId : 0);

        // An invalid pointer index in the base detector counts as handled
        //noinspection EmptyCatchBlock
        try
        {
            return super.onTouchEvent(event);
        }
        catch (IllegalArgumentException e)
        {
        }

        return true;
    }
}
