package unnamed;

/**
 * Asks the main activity to stop loading the current tab.
 */
public class StopLoadEvent {

    public StopLoadEvent() {
    }
}
