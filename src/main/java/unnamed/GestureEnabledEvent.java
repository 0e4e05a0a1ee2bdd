package unnamed;

/**
 * Posted when the soft keyboard comes up (enabled) or goes away.
 */
public class GestureEnabledEvent {
    public final boolean enabled;

    public GestureEnabledEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
