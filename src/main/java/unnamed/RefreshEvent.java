package unnamed;

/**
 * Posted when the user's page data should be refreshed.
 */
public class RefreshEvent {

    public RefreshEvent() {
    }
}
