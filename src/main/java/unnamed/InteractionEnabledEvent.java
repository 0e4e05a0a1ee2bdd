package unnamed;

/**
 * Whether the start page takes the user's input: off while a speed dial drag runs, on again
 * after it.
 */
public class InteractionEnabledEvent {
    public final boolean enabled;

    public InteractionEnabledEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
