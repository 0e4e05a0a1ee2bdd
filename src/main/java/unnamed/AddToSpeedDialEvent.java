package unnamed;

/**
 * Asks for the given page to be added to the speed dial.
 */
public class AddToSpeedDialEvent {
    public final String title;
    public final String url;
    public final String iconUrl;

    public AddToSpeedDialEvent(String title, String url, String iconUrl) {
        this.title = title;
        this.url = url;
        this.iconUrl = iconUrl;
    }
}
