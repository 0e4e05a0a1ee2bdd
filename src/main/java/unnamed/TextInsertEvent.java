package unnamed;

/**
 * Asks the omnibox to insert text at its selection.
 */
public class TextInsertEvent {
    public final String text;

    public TextInsertEvent(String text) {
        this.text = text;
    }
}
