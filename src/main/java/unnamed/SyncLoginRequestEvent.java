package unnamed;

/**
 * Asks for the sync sign-in screen: the bookmark screen's sync request of a signed-out user, which
 * the main activity's sync handler signs in before syncing.
 */
public class SyncLoginRequestEvent extends SyncRequestEvent {
    public SyncLoginRequestEvent() {
        super(true);
    }
}
