/*
 * Lays out a MenuPopup against its anchor rectangle, optionally cutting that rectangle down to the
 * size needed on one side. The clamp applies only after setAnchor has supplied a side. With no
 * side set, layout falls back to the parent's behaviour.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;

public class ClampedPopup extends MenuPopup {

    public enum PopupSide {
        TOP,
        BOTTOM
    }

    private PopupSide anchorSide;
    private AnchoredPopup.Placement anchor;

    public ClampedPopup(Context context) {
        super(context);
    }

    public void setAnchor(PopupSide side, AnchoredPopup.Placement placement) {
        this.anchorSide = side;
        this.anchor = placement;
    }

    @Override
    protected void layoutPopup(AnchoredPopup.Measurement measurement) {
        if (anchorSide == null) {
            super.layoutPopup(measurement);
            return;
        }
        // Limit the popup to the size required on the chosen side
        Rect bounds = new Rect(measurement.anchorBounds);
        if (anchorSide == PopupSide.TOP) {
            // TOP keeps the top edge and caps the height at the required size. For example, top
            // 100, bottom 500 and required 150 give bottom 250.
            bounds.bottom = Math.min(bounds.bottom, bounds.top + measurement.getRequiredSize(anchor));
        } else {
            // BOTTOM keeps the bottom edge instead: 100/500 with 150 required gives top 350. A
            // larger requirement leaves the rectangle as is.
            bounds.top = Math.max(bounds.top, bounds.bottom - measurement.getRequiredSize(anchor));
        }
        setPlacement(anchor, bounds);
    }
}
