package unnamed;

/**
 * Posted when a suggestion is selected.
 */
public class ItemSelectedEvent {
    public final Object item;

    public ItemSelectedEvent(Object item) {
        this.item = item;
    }
}
