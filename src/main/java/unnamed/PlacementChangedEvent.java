package unnamed;

/**
 * Posted when the navigation bar placement setting changes.
 */
public class PlacementChangedEvent {

    public PlacementChangedEvent() {
    }
}
