package unnamed;

/**
 * Asks for a share panel for a link: its title, address and summary.
 */
public abstract class ShareLinkEvent {
    public final String title;
    public final String url;
    public final String summary;

    protected ShareLinkEvent(String title, String url, String summary) {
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
