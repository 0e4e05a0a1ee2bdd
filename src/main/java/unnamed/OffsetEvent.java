package unnamed;

/**
 * Posted when the page content moves by the given offset.
 */
public class OffsetEvent {
    public final int offset;

    public OffsetEvent(int offset) {
        this.offset = offset;
    }
}
