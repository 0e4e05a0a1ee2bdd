package unnamed;

/**
 * Asks for the default browser settings.
 */
public class ShowDefaultBrowserEvent {

    public ShowDefaultBrowserEvent() {
    }
}
