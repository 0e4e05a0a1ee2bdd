package unnamed;

/**
 * Posted when a suggestion is selected.
 */
public class ItemSelectedEvent {
    public final Suggestion item;

    public ItemSelectedEvent(Suggestion item) {
        this.item = item;
    }
}
