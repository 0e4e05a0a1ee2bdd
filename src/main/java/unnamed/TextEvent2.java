/*
 * Immutable event object that carries one text string.
 */
package unnamed;

public class TextEvent2 {
    public final String text;

    public TextEvent2(String text) {
        this.text = text;
    }
}
