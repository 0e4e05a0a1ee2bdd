package unnamed;

/**
 * Posted when the page content starts (true) or stops (false) being offset.
 */
public class OffsetStateEvent {
    public final boolean offset;

    public OffsetStateEvent(boolean offset) {
        this.offset = offset;
    }
}
