/*
 * Links drag callbacks to the favorites grid and the paged scroll view that holds it. Start, move,
 * cancel and finish are passed to the grid. Each move then either flips a page when the touch is
 * within edgeWidth of an edge, or reschedules the DragHoverDetector, which calls onHover after the
 * hover timeout to move the dragged item to the hovered spot. reset and onDragFinish cancel any
 * pending hover, so that no move fires after the drag ends.
 */
package unnamed;

import android.os.SystemClock;
import android.view.View;

import com.opera.android.custom_views.PagableHorizontalScrollView;
import com.tencent.mtt.R;

public class GridHoverScroller implements DragHoverDetector.Listener {
    private final FavoritesGridView grid;
    private final ObservableHorizontalScrollView scrollView;
    private final DragHoverDetector autoScroller;
    /**
     * Uptime of the last flip, with the sign telling the direction: positive after a previous-page
     * flip and negative after a next-page flip. A previous-page flip needs a last flip in the
     * other direction or one more than 800 ms ago; for example, a flip at 10000 with now at 10500
     * is refused.
     */
    private long lastPageFlipTime;
    private final int hoverTimeout;
    private final float edgeWidth;
    private float initialHoverX = 0;

    public GridHoverScroller(FavoritesGridView grid, ObservableHorizontalScrollView scrollView) {
        this.grid = grid;
        this.scrollView = scrollView;
        autoScroller = new DragHoverDetector(this);
        edgeWidth = getGrid().getResources().getDimension(R.dimen.grid_scroll_area);
        hoverTimeout = getGrid().getResources().getInteger(R.integer.grid_item_hover_timeout);
    }

    private View getGrid() {
        return grid;
    }

    /**
     * Runs when the posted hover timer fires. It looks up the drag layer each time and does
     * nothing if the layer is missing.
     */
    @Override
    public void onHover(float x, float y) {
        DragLayer dropArea = (DragLayer) getGrid().getRootView().findViewById(R.id.drag_area);
        if (dropArea != null) {
            grid.moveItemTo(x, y, dropArea.getDragView());
        }
    }

    public void reset() {
        stopAutoScroll();
    }

    public void onDragEnd(PressEvent dragController, Object item,
                  View dragSource) {
    }

    public void onDragStart(PressEvent dragController, Object item, View dragSource, float touchX, float touchY) {
        initialHoverX = 0;
        grid.onDragStart(item);
    }

    public void onDragDrop(PressEvent dragController, Object item,
                  View dragSource) {
    }

    public void onDragMove(PressEvent dragController, Object item, View dragSource, float touchX, float touchY) {
        grid.onDragMove(item, touchX, touchY);
        handleHover(touchX, touchY);
    }

    public void onDragCancel(PressEvent dragController, Object item, View dragSource, float touchX, float touchY) {
        grid.onDragDrop(item, touchX, touchY);
    }

    public void onDragFinish(PressEvent dragController, Object item,
                  View dragSource) {
        // Pending hover is cancelled before the grid ends the drag, so no late onHover follows the
        // drop.
        stopAutoScroll();
        grid.onDragEnd(item);
    }

    private void handleHover(float touchX, float touchY) {
        // near an edge flip the page, otherwise schedule a delayed hover move
        if (initialHoverX == 0) {
            initialHoverX = touchY;
        }
        // Edge tests use touchX modulo the view width. With width 1000 and edgeWidth 50, touchX
        // 1980 becomes 980, which is 20 from the right edge, so it is near it.
        if (isNearRightEdge(touchX) && hasPreviousPage()) {
            scrollToPreviousPage();
            stopAutoScroll();
        } else if (isNearLeftEdge(touchX) && hasNextPage()) {
            scrollToNextPage();
            stopAutoScroll();
        } else {
            // A negative delay leaves the schedule as it is. Otherwise the previous post is
            // removed and the hover fires after hoverTimeout minus delay, so 500 minus 200 gives
            // 300 ms.
            final int delay = autoScroller.update(touchX, touchY);
            if (delay >= 0) {
                getGrid().removeCallbacks(autoScroller);
                getGrid().postDelayed(autoScroller, hoverTimeout - delay);
            }
        }
    }

    private void scrollToPreviousPage() {
        if (lastPageFlipTime <= 0 || SystemClock.uptimeMillis() - lastPageFlipTime > 800) {
            ((PagableHorizontalScrollView) scrollView).getMaxScroll2();
            lastPageFlipTime = SystemClock.uptimeMillis();
        }
    }

    private void scrollToNextPage() {
        if (lastPageFlipTime >= 0 || SystemClock.uptimeMillis() + lastPageFlipTime > 800) {
            ((PagableHorizontalScrollView) scrollView).isContentWider();
            lastPageFlipTime = -SystemClock.uptimeMillis();
        }
    }

    private boolean hasPreviousPage() {
        return scrollView.canScrollRight();
    }

    private boolean hasNextPage() {
        return scrollView.canScrollLeft();
    }

    private boolean isNearRightEdge(float touchX) {
        return scrollView.getWidth() - touchX % scrollView.getWidth() < edgeWidth;
    }

    private boolean isNearLeftEdge(float touchX) {
        return touchX % scrollView.getWidth() < edgeWidth;
    }

    private void stopAutoScroll() {
        autoScroller.reset();
        getGrid().removeCallbacks(autoScroller);
    }
}
