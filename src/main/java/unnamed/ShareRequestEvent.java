package unnamed;

/**
 * Asks to share the given text.
 */
public class ShareRequestEvent {
    public final String title;
    public final String text;
    public final String url;

    public ShareRequestEvent(String title, String text, String url) {
        this.title = title;
        this.text = text;
        this.url = url;
    }
}
