package unnamed;

/**
 * Posted when the start page placeholder is ready.
 */
public class PlaceholderReadyEvent {

    public PlaceholderReadyEvent() {
    }
}
