/*
 * Immutable event carrying a single visible flag.
 */
package unnamed;

public class VisibilityEvent {
    public final boolean visible;

    public VisibilityEvent(boolean visible) {
        this.visible = visible;
    }
}
