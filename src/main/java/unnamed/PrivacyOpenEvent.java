package unnamed;

/**
 * Asks the main activity to show one agreement page over its content.
 */
public class PrivacyOpenEvent {
    public final ContentPages.ContentPage page;

    public PrivacyOpenEvent(ContentPages.ContentPage page) {
        this.page = page;
    }
}
