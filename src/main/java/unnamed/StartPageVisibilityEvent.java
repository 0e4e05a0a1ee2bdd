/*
 * Event posted with true when a start-page tab is resumed and false when hidden.
 */
package unnamed;

public class StartPageVisibilityEvent {
    public final boolean enabled;

    StartPageVisibilityEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
