package unnamed;

/**
 * Posted when a search is sent from the given source.
 */
public class SearchUrlEvent {
    public final String source;
    public final String query;
    public final String searchUrl;

    public SearchUrlEvent(String source, String query, String searchUrl) {
        this.source = source;
        this.query = query;
        this.searchUrl = searchUrl;
    }
}
