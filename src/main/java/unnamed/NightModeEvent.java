package unnamed;

/**
 * Posted when night mode is turned on or off.
 */
public class NightModeEvent {
    public final boolean enabled;

    public NightModeEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
