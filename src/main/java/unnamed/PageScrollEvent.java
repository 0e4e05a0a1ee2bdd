package unnamed;

/**
 * Asks the page to scroll by one step, up or down.
 */
public class PageScrollEvent {
    public final boolean toEdge;
    public final boolean down;
    public final boolean byStep;

    public PageScrollEvent(boolean toEdge, boolean down, boolean byStep) {
        this.toEdge = toEdge;
        this.down = down;
        this.byStep = byStep;
    }
}
