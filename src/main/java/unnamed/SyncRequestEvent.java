package unnamed;

/**
 * Asks for the sync screen.
 */
public class SyncRequestEvent {
    public final boolean fromBookmark;

    public SyncRequestEvent(boolean fromBookmark) {
        this.fromBookmark = fromBookmark;
    }
}
