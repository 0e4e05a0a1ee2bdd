/*
 * Immutable on-off state with an animation flag. The one-argument constructor animates by default.
 */
package unnamed;

public class ToggleState {
    public final boolean enabled;
    public final boolean animate;
    public ToggleState(boolean enabled) {
        this(enabled, true);
    }
    public ToggleState(boolean enabled, boolean animate) {
        this.enabled = enabled;
        this.animate = animate;
    }
}
