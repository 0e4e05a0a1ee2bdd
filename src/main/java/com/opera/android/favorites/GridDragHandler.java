/*
 * Drives a favorites grid during a drag inside an ObservableScrollView. Each move goes to the grid
 * and is then checked against scroll zones at the top and bottom of the scroll view. Inside a
 * zone, if there is room to scroll, a GridAnimateScroller scrolls in steps through
 * onAnimateScroll; elsewhere a HoverRunnable is posted so that holding still calls onHover on the
 * grid after the hover timeout. Scroll changes are relayed to the grid, and release must be called
 * to remove the scroll listener set in the constructor.
 */
package com.opera.android.favorites;

import android.content.res.Resources;
import android.graphics.Point;
import android.view.View;
import android.widget.ScrollView;

import com.dragdrop.core.DragArea;
import com.dragdrop.core.DragController;
import com.opera.android.HoverRunnable;
import com.opera.android.HoverRunnable$HoverListener;
import com.opera.android.custom_views.ObservableScrollView;
import com.opera.android.custom_views.ObservableScrollView$ScrollListener;
import com.opera.android.utilities.ViewUtils;
import com.drarino.browser.R;

public class GridDragHandler
    implements HoverRunnable$HoverListener, ObservableScrollView$ScrollListener, GridAnimateScroller$Listener
{
    @Override
    public void onHover(float f1, float f2) {
        // The drag area is looked up from the grid's root view on every hover, so the grid gets
        // the object being dragged at that moment.
        DragArea dragArea = (DragArea)getGridView().getRootView().findViewById(R.id.drag_area);
        assert dragArea != null;
        if(dragArea != null)
            grid.onHover(f1, f2, dragArea.getDragObject());
    }

    @Override
    public void onAnimateScroll(int i)
    {
        // Upward steps are clamped so scrolling stops at the grid's top.
        scrollView.smoothScrollBy(0, clampToScrollRange(i));
    }

    @Override
    public void onScrolled(ScrollView scrollview, int i, int j)
    {
        // onScrolled has no previous position, so zeros are passed for it.
        grid.onParentScrollChanged(i, j, 0, 0);
    }

    @Override
    public void onScrollChanged(ScrollView scrollview, int i, int j, int k, int l)
    {
        grid.onParentScrollChanged(i, j, k, l);
    }

    private boolean canAutoScrollDown()
    {
        return scrollView.canScrollDown();
    }

    private boolean canAutoScrollUp()
    {
        Point point = ViewUtils.getPositionInAncestor(grid, scrollView);
        // Upward auto-scroll is allowed only while the scroll view is scrolled past the grid's
        // top.
        return scrollView.canScrollUp() && scrollView.getScrollY() > point.y;
    }

    private int clampToScrollRange(int i)
    {
        if(i < 0)
        {
            Point point = ViewUtils.getPositionInAncestor(grid, scrollView);
            // Example: grid top at 200, scrollY 260, step -100 gives max(160, 200) - 260 = -60, so
            // scrolling stops exactly at the grid's top. Positive steps pass unchanged.
            i = Math.max(scrollView.getScrollY() + i, point.y) - scrollView.getScrollY();
        }
        return i;
    }

    private void handleDragMove(float f1, float f2)
    {
        if(startY == 0.0F)
            startY = f2;
        if(isInTopScrollArea(f2) && canAutoScrollUp())
        {
            // Entering a scroll zone cancels any pending hover, so no hover fires while
            // auto-scrolling.
            animateScroller.start(true);
            stopAutoScroll();
            return;
        }
        if(isInBottomScrollArea(f2) && canAutoScrollDown())
        {
            animateScroller.start(false);
            stopAutoScroll();
            return;
        }
        animateScroller.stop();
        // A non-negative result reposts the hover with the timeout reduced by that amount; a
        // timeout of 500 with a result of 120 posts it after 380 ms. A negative result leaves any
        // posted hover in place.
        int i = hoverRunnable.updatePosition(f1, f2);
        if(i >= 0)
        {
            getGridView().removeCallbacks(hoverRunnable);
            getGridView().postDelayed(hoverRunnable, hoverTimeout - i);
        }
    }

    private boolean isInBottomScrollArea(float f1)
    {
        // Converts the pointer y from grid to visible scroll-view coordinates. Example: grid at
        // 200, y 700, scroll 100 gives 800, which is in the bottom zone for height 900 and zone
        // 150, since 800 > 750.
        return ViewUtils.getPositionInAncestor(grid, scrollView).y + f1 - (float)scrollView.getScrollY() > (float)scrollView.getHeight() - scrollArea;
    }

    private boolean isInTopScrollArea(float f1)
    {
        return ViewUtils.getPositionInAncestor(grid, scrollView).y + f1 - (float)scrollView.getScrollY() < scrollArea;
    }

    private void stopAutoScroll()
    {
        hoverRunnable.reset();
        getGridView().removeCallbacks(hoverRunnable);
    }

    private View getGridView()
    {
        return grid;
    }

    public void onDragBegin(DragController controller, Object dragTarget, View view, float x, float y)
    {
        startY = 0.0F;
        grid.onDragStarted(dragTarget);
    }

    public void onDragEnd(DragController controller, Object dragTarget, View view)
    {
        // Stops scrolling and the hover before the grid is told the drag ended.
        animateScroller.stop();
        stopAutoScroll();
        grid.onDragEnded(dragTarget);
    }

    public void onDragMove(DragController controller, Object dragTarget, View view, float x, float y)
    {
        grid.onDragMoved(dragTarget, x, y);
        handleDragMove(x, y);
    }

    public void onDragPause(DragController controller, Object dragTarget, View view)
    {
        // A pause stops animated scrolling but keeps any posted hover.
        animateScroller.stop();
    }

    public void onDragPrepare(DragController controller, Object dragTarget, View view)
    {
    }

    public void onDragRelease(DragController controller, Object dragTarget, View view, float x, float y)
    {
        grid.onDragDropped(dragTarget, x, y);
    }
    public void release()
    {
        stopAutoScroll();
        scrollView.setScrollListener(null);
    }
    
    public GridDragHandler(FavoriteGridView favoritegridview, ObservableScrollView observablescrollview)
    {
        scrollStep = 1;
        startY = 0.0F;
        grid = favoritegridview;
        scrollView = observablescrollview;
        hoverRunnable = new HoverRunnable(this);
        Resources resources = grid.getResources();
        scrollArea = resources.getDimension(R.dimen.grid_scroll_area);
        hoverTimeout = resources.getInteger(R.integer.grid_item_hover_timeout);
        animateScroller = new GridAnimateScroller(this, 150L, 1000L);
        // Stays set until release is called.
        scrollView.setScrollListener(this);
    }

    private final GridAnimateScroller animateScroller;
    private final FavoriteGridView grid;
    private final HoverRunnable hoverRunnable;
    private final int hoverTimeout;
    private final float scrollArea;
    private final int scrollStep;
    private final ObservableScrollView scrollView;
    private float startY = 0.0F;

}
