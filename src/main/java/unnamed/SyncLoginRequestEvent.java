package unnamed;

/**
 * Asks for the sync sign-in screen.
 */
public class SyncLoginRequestEvent {
}
