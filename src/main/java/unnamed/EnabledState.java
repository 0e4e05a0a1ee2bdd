/*
 * Immutable carrier of a single enabled flag, fixed at construction.
 */
package unnamed;

public class EnabledState {
    public final boolean enabled;

    public EnabledState(boolean enabled) {
        this.enabled = enabled;
    }
}
