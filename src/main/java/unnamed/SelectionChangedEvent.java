package unnamed;

/**
 * The selection of items in an edit mode list changed.
 */
public class SelectionChangedEvent {
}
