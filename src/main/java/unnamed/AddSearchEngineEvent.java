package unnamed;

/**
 * Offers to add the page's search form as a search engine.
 */
public class AddSearchEngineEvent {
    public final String url;
    public final String title;

    public AddSearchEngineEvent(String url, String title) {
        this.url = url;
        this.title = title;
    }
}
