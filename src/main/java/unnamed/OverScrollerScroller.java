/*
 * Implements BaseScroller by forwarding each call to an android.widget.OverScroller, so flings can
 * run past their bounds by the given overscroll distances.
 */
package unnamed;

import android.content.Context;
import android.widget.OverScroller;

public class OverScrollerScroller extends BaseScroller {
    /**
     * Protected so that subclasses such as OverScrollerAdapter delegate to this same instance.
     */
    protected final OverScroller scroller;
    public OverScrollerScroller(Context context)
    {
        scroller = new OverScroller(context);
    }

    @Override
    public boolean computeScrollOffset()
    {
        return scroller.computeScrollOffset();
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY) {
        // overX and overY are passed through here, whereas ScrollerScroller drops them.
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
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
