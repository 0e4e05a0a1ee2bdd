package unnamed;

/**
 * Tells the visible web view that the bars around it moved by offset pixels, so the page can
 * scroll by as much and its content stays in place.
 */
public class ZoomEvent {
    public final int offset;

    public ZoomEvent(int offset) {
        this.offset = offset;
    }
}
