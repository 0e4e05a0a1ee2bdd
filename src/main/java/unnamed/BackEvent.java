package unnamed;

/**
 * Asks the page that is showing to go back, as the back button would.
 */
public class BackEvent {
}
