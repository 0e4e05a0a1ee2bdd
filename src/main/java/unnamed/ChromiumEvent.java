package unnamed;

/**
 * Posted when the page engine of the tabs changes.
 */
public class ChromiumEvent {

    public ChromiumEvent() {
    }
}
