package unnamed;

/**
 * Asks for the share panel with every share target.
 */
public class ShowMoreShareEvent {
    public final String title;
    public final String text;
    public final String url;

    public ShowMoreShareEvent(String title, String text, String url) {
        this.title = title;
        this.text = text;
        this.url = url;
    }
}
