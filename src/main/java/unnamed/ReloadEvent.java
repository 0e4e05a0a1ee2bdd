package unnamed;

/**
 * Asks to reload the current page.
 */
public class ReloadEvent {

    public ReloadEvent() {
    }
}
