package unnamed;

/**
 * Posted when editing in the omnibox is done.
 */
public class OmniEditDoneEvent {

    public OmniEditDoneEvent() {
    }
}
