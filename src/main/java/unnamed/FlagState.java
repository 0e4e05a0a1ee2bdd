package unnamed;

/**
 * A mutable holder of a flag state.
 */
public class FlagState {
    /**
     * Public and mutable, so any holder of this object may flip it.
     */
    public boolean enabled;

    public FlagState(boolean enabled) {
        this.enabled = enabled;
    }
}
