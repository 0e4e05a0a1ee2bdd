package unnamed;

/**
 * Asks to share a favorite.
 */
public class FavoriteShareEvent {
    public final String title;
    public final String url;
    public final String summary;

    public FavoriteShareEvent(String title, String url, String summary) {
        this.title = title;
        this.url = url;
        this.summary = summary;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getSummary() {
        return summary;
    }
}
