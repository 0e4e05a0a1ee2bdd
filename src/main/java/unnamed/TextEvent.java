/*
 * Event tying a piece of text to a tab; the text is fixed at construction.
 */
package unnamed;

public class TextEvent extends TabHolder {
    public final String text;

    public TextEvent(Tab tab, String text) {
        super(tab);
        this.text = text;
    }
}
