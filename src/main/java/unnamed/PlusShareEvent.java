package unnamed;

/**
 * Asks for the share panel with more targets.
 */
public class PlusShareEvent {
    public final String title;
    public final String url;
    public final String summary;

    public PlusShareEvent(String title, String url, String summary) {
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
