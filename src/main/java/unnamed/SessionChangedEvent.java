package unnamed;

/**
 * Posted when the session changed and should be saved.
 */
public class SessionChangedEvent {

    public SessionChangedEvent() {
    }
}
