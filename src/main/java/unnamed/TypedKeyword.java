/*
 * Pairs keyword text with its type, default or hot word; both fields stay mutable.
 */
package unnamed;

public class TypedKeyword {
    public enum KeywordType {
        DEFAULT,
        HOT_WORD,
    }
    public KeywordType type;
    public String text;

    public TypedKeyword(KeywordType type, String text) {
        this.type = type;
        this.text = text;
    }
}
