package unnamed;

/**
 * Asks for the start page orientation to be applied.
 */
public class PortraitRequestEvent {

    public PortraitRequestEvent() {
    }
}
