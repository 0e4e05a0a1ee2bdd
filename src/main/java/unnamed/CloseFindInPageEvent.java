package unnamed;

/**
 * Asks the find bar to close if it is open.
 */
public class CloseFindInPageEvent {
}
