package unnamed;

/**
 * Posted when online suggestions start or stop loading, for a loading indicator.
 */
public class SearchLoadingEvent {
    public final boolean loading;

    public SearchLoadingEvent(boolean loading) {
        this.loading = loading;
    }
}
