package unnamed;

/**
 * Asks to share a favorite.
 */
public class FavoriteShareEvent extends ShareLinkEvent {
    public FavoriteShareEvent(String title, String url, String summary) {
        super(title, url, summary);
    }
}
