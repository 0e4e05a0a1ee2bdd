package unnamed;

/**
 * Posted when the start page's scroll state changes, so the action bar updates its button set.
 */
public class ScrollStateEvent {
    public final boolean enabled;

    public ScrollStateEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
