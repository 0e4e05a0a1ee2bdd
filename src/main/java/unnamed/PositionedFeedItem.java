package unnamed;

/**
 * Stores a feed item and its position.
 */
public class PositionedFeedItem {
    public final Channel item;
    /**
     * Stored exactly as given; no range check is done.
     */
    public final int position;

    public PositionedFeedItem(Channel item, int position) {
        this.item = item;
        this.position = position;
    }
}
