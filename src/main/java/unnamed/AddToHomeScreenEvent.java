package unnamed;

/**
 * Asks for a home-screen shortcut to the given page.
 */
public class AddToHomeScreenEvent {
    public final String title;
    public final String url;

    public AddToHomeScreenEvent(String title, String url) {
        this.title = title;
        this.url = url;
    }
}
