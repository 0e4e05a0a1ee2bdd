package unnamed;

/**
 * Asks the main activity to check for pushed content.
 */
public class PushedContentCheckEvent {

    public PushedContentCheckEvent() {
    }
}
