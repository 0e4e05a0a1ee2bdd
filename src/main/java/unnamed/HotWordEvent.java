package unnamed;

/**
 * Posted when the start page's search box shows a hot word, or its default hint again.
 */
public class HotWordEvent {
    public enum HotWordType {
        DEFAULT, HOT_WORD
    }

    public final HotWordType type;
    public final String text;

    public HotWordEvent(HotWordType type, String text) {
        this.type = type;
        this.text = text;
    }
}
