package unnamed;

/**
 * The number of items in the downloads list changed.
 */
public class ItemCountChangedEvent {
}
