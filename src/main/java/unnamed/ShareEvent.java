package unnamed;

/**
 * A user centre web page asks to share its title, text and link; the page's fragment shows the
 * share panel for it.
 */
public class ShareEvent {
    private final String title;
    private final String tips;
    private final String url;

    public ShareEvent(String title, String tips, String url) {
        this.title = title;
        this.tips = tips;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getTips() {
        return tips;
    }

    public String getUrl() {
        return url;
    }
}
