/*
 * OverScroller-backed scroller that overrides computeScrollOffset with the same direct delegation.
 */
package unnamed;

import android.content.Context;

public class OverScrollerAdapter extends OverScrollerScroller {
    public OverScrollerAdapter(Context context)
    {
        super(context);
    }

    @Override
    public boolean computeScrollOffset()
    {
        return scroller.computeScrollOffset();
    }
}
