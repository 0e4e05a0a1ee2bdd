package unnamed;

/**
 * Posted when the suggestion list closes.
 */
public class CloseSuggestionsEvent {

    public CloseSuggestionsEvent() {
    }
}
