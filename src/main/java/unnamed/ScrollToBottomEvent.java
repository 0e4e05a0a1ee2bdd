package unnamed;

/**
 * Posted when a fast fling carries a page to the end of its scroll range.
 */
public class ScrollToBottomEvent {
    public final boolean atBottom;

    public ScrollToBottomEvent(boolean atBottom) {
        this.atBottom = atBottom;
    }
}
