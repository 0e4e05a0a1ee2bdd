package unnamed;

/**
 * Asks the user centre to load its figures again.
 */
public class RefreshRequestedEvent {
}
