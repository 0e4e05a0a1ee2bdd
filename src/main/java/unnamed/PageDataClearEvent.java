package unnamed;

/**
 * Asks to clear the pages' cookies and stored data.
 */
public class PageDataClearEvent {

    public PageDataClearEvent() {
    }
}
