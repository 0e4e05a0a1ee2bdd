/*
 * Immutable holder of a single night mode on or off flag.
 */
package unnamed;

public class NightModeState {

    public final boolean enabled;

    public NightModeState(boolean enabled) {
        this.enabled = enabled;
    }
}
