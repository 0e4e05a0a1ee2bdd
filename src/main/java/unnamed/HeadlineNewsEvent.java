package unnamed;

/**
 * Asks for the start page news to open the given channel.
 */
public class HeadlineNewsEvent {
    public final String text;

    public HeadlineNewsEvent(String text) {
        this.text = text;
    }
}
