package unnamed;

/**
 * Asks to share the given text: the share panel of a favorite, the text as its summary.
 */
public class ShareRequestEvent extends FavoriteShareEvent {
    public ShareRequestEvent(String title, String text, String url) {
        super(title, url, text);
    }
}
