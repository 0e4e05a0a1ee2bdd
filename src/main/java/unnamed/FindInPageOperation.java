package unnamed;

/**
 * What the find bar asks of the page: START when it opens, UPDATE with the typed text, NEXT and
 * PREVIOUS to move between matches, CANCEL when it closes.
 */
public class FindInPageOperation {
    public enum Type {
        START, UPDATE, NEXT, PREVIOUS, CANCEL
    }

    public Type type;
    public String text;

    public FindInPageOperation(Type type, String text) {
        this.type = type;
        this.text = text;
    }
}
