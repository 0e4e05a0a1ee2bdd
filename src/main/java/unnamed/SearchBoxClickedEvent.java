package unnamed;

/**
 * Posted when the search box is clicked.
 */
public class SearchBoxClickedEvent {
    public final boolean fromOmniBar;

    public SearchBoxClickedEvent(boolean fromOmniBar) {
        this.fromOmniBar = fromOmniBar;
    }
}
