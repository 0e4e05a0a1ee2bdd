package unnamed;

import android.graphics.Rect;
import android.view.View;
import android.view.View.MeasureSpec;

import com.opera.android.custom_views.Popup;

/**
 * Measurements that a com.opera.android.custom_views.Popup places its content with: the anchor
 * in the popup's content coordinates, the size of the content and of its top and bottom views,
 * and the area (maxWidth x maxHeight) they must fit in.
 */
public class PlacementHelper {
    private final Popup popup;

    public int maxWidth;
    public int maxHeight;

    /** The anchor rect moved into the popup's content coordinates and clipped to the area. */
    public Rect anchor = new Rect();

    private int contentWidth;
    private int contentHeight;
    private int topHeight;
    private int bottomHeight;

    public PlacementHelper(Popup popup) {
        this.popup = popup;
    }

    public boolean hasAnchorRect() {
        return popup.getAnchorRect() != null;
    }

    /**
     * Recomputes the anchor from the popup's screen anchor rect. Returns true when it changed.
     */
    public boolean updateAnchor() {
        Rect screen = popup.getAnchorRect();
        if (screen == null || popup.getParent() == null) {
            return false;
        }
        Rect parent = Popup.getViewBounds((View) popup.getParent());
        Rect bounds = new Rect(screen);
        bounds.offset(-parent.left - popup.getPaddingLeft(), -parent.top - popup.getPaddingTop());
        bounds.left = Math.max(0, bounds.left);
        bounds.top = Math.max(0, bounds.top);
        bounds.right = Math.min(maxWidth, bounds.right);
        bounds.bottom = Math.min(maxHeight, bounds.bottom);
        boolean changed = !bounds.equals(anchor);
        anchor = bounds;
        return changed;
    }

    /** Measures the content against the whole area, and the extra views against its width. */
    public void measureContent() {
        Popup.measureView(popup.contentView, MeasureSpec.AT_MOST, maxWidth, maxHeight);
        contentWidth = popup.contentView.getMeasuredWidth();
        contentHeight = popup.contentView.getMeasuredHeight();
        if (popup.topView != null) {
            Popup.measureView(popup.topView, MeasureSpec.AT_MOST, contentWidth, maxHeight);
            topHeight = popup.topView.getMeasuredHeight();
        }
        if (popup.bottomView != null) {
            Popup.measureView(popup.bottomView, MeasureSpec.AT_MOST, contentWidth, maxHeight);
            bottomHeight = popup.bottomView.getMeasuredHeight();
        }
    }

    /**
     * Height of the content plus the extra view shown for the placement, less their overlap.
     */
    public int getRequiredHeight(PopupPlacement placement) {
        if (placement == PopupPlacement.ABOVE && popup.visible && popup.topView != null) {
            return contentHeight + topHeight - Popup.getTopPadding(popup);
        }
        if (placement == PopupPlacement.BELOW && popup.visible && popup.bottomView != null) {
            return contentHeight + bottomHeight - Popup.getBottomPadding(popup);
        }
        return contentHeight;
    }

    /** True when the content fits under the anchor, with the top view pointing up at it. */
    public boolean forcesAbove() {
        return getRequiredHeight(PopupPlacement.ABOVE) <= maxHeight - anchor.bottom;
    }

    public int getVerticalCenter() {
        return maxHeight / 2;
    }

    /** Sets the horizontal extent of rect from the popup's alignment, kept inside the area. */
    public void placeHorizontally(Rect rect) {
        if (contentWidth >= maxWidth) {
            rect.left = 0;
            rect.right = maxWidth;
            return;
        }
        switch (Popup.getAlignment(popup)) {
            case ALIGN_TO_LEFT:
                rect.left = anchor.left;
                break;
            case ALIGN_TO_RIGHT:
                rect.left = anchor.right - contentWidth;
                break;
            default:
                rect.left = anchor.left + (anchor.width() - contentWidth) / 2;
                break;
        }
        rect.right = rect.left + contentWidth;
        if (rect.left < 0) {
            rect.offset(-rect.left, 0);
        } else if (rect.right > maxWidth) {
            rect.offset(maxWidth - rect.right, 0);
        }
    }

    /**
     * The BELOW placement: the bottom view points down at the anchor, so the content ends at the
     * anchor's top. Out of room, fitInside shortens it to start at 0, else it slides down.
     */
    public Rect placeBelow(Rect rect, boolean fitInside) {
        placeHorizontally(rect);
        rect.bottom = anchor.top;
        rect.top = rect.bottom - getRequiredHeight(PopupPlacement.BELOW);
        if (rect.top < 0) {
            if (fitInside) {
                rect.top = 0;
            } else {
                rect.offset(0, -rect.top);
            }
        }
        return rect;
    }

    /**
     * The ABOVE placement: the top view points up at the anchor, so the content starts at the
     * anchor's bottom. Out of room, fitInside cuts it at the bottom edge, else it slides up.
     */
    public Rect placeAbove(Rect rect, boolean fitInside) {
        placeHorizontally(rect);
        rect.top = anchor.bottom;
        rect.bottom = rect.top + getRequiredHeight(PopupPlacement.ABOVE);
        if (rect.bottom > maxHeight) {
            if (fitInside) {
                rect.bottom = maxHeight;
            } else {
                rect.offset(0, maxHeight - rect.bottom);
            }
        }
        return rect;
    }

    /** The rect for a popup that goes right at its anchor element, as placeAbove lays it out. */
    public Rect getAnchorRect(Rect rect, boolean fitInside) {
        return placeAbove(rect, fitInside);
    }
}
