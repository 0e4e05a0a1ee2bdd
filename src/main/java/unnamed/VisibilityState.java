/*
 * Immutable carrier of a single visibility flag, fixed at construction.
 */
package unnamed;

public class VisibilityState {
    public final boolean visible;

    public VisibilityState(boolean visible) {
        this.visible = visible;
    }
}
