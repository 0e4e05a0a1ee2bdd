package unnamed;

/**
 * Posted when the search view is shown or hidden.
 */
public class SearchModeChangedEvent {
    public final boolean onStartPage;
    public final boolean searchShowed;

    public SearchModeChangedEvent(boolean onStartPage, boolean searchShowed) {
        this.onStartPage = onStartPage;
        this.searchShowed = searchShowed;
    }
}
