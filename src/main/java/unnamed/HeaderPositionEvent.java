package unnamed;

/**
 * Asks the start page to scroll its header to the given position.
 */
public class HeaderPositionEvent {
    public final int flag;

    public HeaderPositionEvent(int flag) {
        this.flag = flag;
    }
}
