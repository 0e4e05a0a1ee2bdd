package unnamed;

/**
 * One entry of the browsing history, read from UrlHistory when it is made.
 */
public class UrlHistoryItem {
    public final int id;
    public final String title;
    public final String url;

    public UrlHistoryItem(int id) {
        this.id = id;
        this.title = UrlHistory.getInstance().getTitle(id);
        this.url = UrlHistory.getInstance().getUrl(id);
    }
}
