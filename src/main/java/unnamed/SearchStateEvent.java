package unnamed;

/**
 * Posted when search mode is entered (enabled) or left.
 */
public class SearchStateEvent {
    public final boolean enabled;

    public SearchStateEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
