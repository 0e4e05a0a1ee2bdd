/*
 * Implements BaseScroller on an android.widget.Scroller, forwarding each call directly to it.
 */
package unnamed;

import android.content.Context;
import android.widget.Scroller;

public class ScrollerScroller extends BaseScroller {
    /**
     * Created once per instance; every position and state query reads from it.
     */
    private final Scroller scroller;

    public ScrollerScroller(Context context)
    {
        scroller = new Scroller(context);
    }

    @Override
    public boolean computeScrollOffset()
    {
        return scroller.computeScrollOffset();
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY)
    {
        // Scroller.fling takes no overscroll range, so overX and overY are ignored and the fling
        // stops at the min and max bounds.
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
    }

    @Override
    public void forceFinished(boolean finished)
    {
        scroller.forceFinished(finished);
    }

    @Override
    public boolean isFinished()
    {
        return scroller.isFinished();
    }

    @Override
    public int getCurrX()
    {
        return scroller.getCurrX();
    }

    @Override
    public int getCurrY()
    {
        return scroller.getCurrY();
    }
}
