package unnamed;

/**
 * Asks for the screen to be locked to portrait, or released.
 */
public class OrientationLockEvent {
    public final boolean enabled;

    public OrientationLockEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
