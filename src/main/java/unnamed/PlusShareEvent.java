package unnamed;

/**
 * Asks for the share panel with more targets.
 */
public class PlusShareEvent extends ShareLinkEvent {
    public PlusShareEvent(String title, String url, String summary) {
        super(title, url, summary);
    }
}
