package unnamed;

/**
 * Posted when no pushed content check is started.
 */
public class PushedContentEvent {

    public PushedContentEvent() {
    }
}
