package unnamed;

/**
 * Asks for the share panel with every share target: the panel with more targets, the text as its
 * summary.
 */
public class ShowMoreShareEvent extends PlusShareEvent {
    public ShowMoreShareEvent(String title, String text, String url) {
        super(title, url, text);
    }
}
