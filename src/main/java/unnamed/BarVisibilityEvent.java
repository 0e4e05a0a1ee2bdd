package unnamed;

/**
 * The bottom navigation bar was shown or hidden.
 */
public class BarVisibilityEvent {
    public final boolean visible;

    public BarVisibilityEvent(boolean visible) {
        this.visible = visible;
    }
}
