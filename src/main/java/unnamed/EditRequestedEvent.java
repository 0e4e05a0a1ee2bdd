package unnamed;

/**
 * Asks the downloads list to enter edit mode.
 */
public class EditRequestedEvent {
}
