/*
 * CoordinatorLayout behavior that lets the parent lay out the child, then moves it through a
 * ViewOffsetHelper created on the first layout. An offset requested before that layout is stored
 * and applied once, on the next layout pass, then cleared.
 */
package unnamed;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

public class OffsetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    private ViewOffsetHelper helper;
    private int pendingTopOffset = 0;
    private int pendingLeftOffset = 0;

    public OffsetBehavior() {
        super();
    }
    public OffsetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        // Let the parent lay it out by default
        performLayout(parent, child, layoutDirection);

        // Create the helper, if needed
        if (helper == null) {
            helper = new ViewOffsetHelper(child);
        }
        // Runs after every layout pass, before any pending offset is applied.
        helper.onViewLayout();

        // Now offset, if we're supposed to
        if (pendingTopOffset != 0) {
            helper.setTopAndBottomOffset(pendingTopOffset);
            pendingTopOffset = 0;
        }
        if (pendingLeftOffset != 0) {
            helper.setLeftAndRightOffset(pendingLeftOffset);
            pendingLeftOffset = 0;
        }

        // True tells CoordinatorLayout that this behavior has laid out the child itself.
        return true;
    }

    /**
     * Subclasses can override this to replace the parent's default layout of the child.
     */
    protected void performLayout(CoordinatorLayout parent, V child, int layoutDirection) {
        parent.onLayoutChild(child, layoutDirection);
    }

    /**
     * Before the first layout, this stores the offset and returns false; after it, this returns
     * the helper's result.
     */
    public boolean setTopAndBottomOffset(int offset) {
        if (helper != null) {
            return helper.setTopAndBottomOffset(offset);
        } else {
            pendingTopOffset = offset;
        }
        return false;
    }

    public int getTopAndBottomOffset() {
        // Gives 0 before the first layout, even when an offset is pending.
        return helper != null ? helper.getTopAndBottomOffset() : 0;
    }
}
