package unnamed;

/**
 * Stores a feed item and its position.
 */
public class PositionedFeedItem {
    public final ChannelContract item;
    /**
     * Stored exactly as given; no range check is done.
     */
    public final int position;

    public PositionedFeedItem(ChannelContract item, int position) {
        this.item = item;
        this.position = position;
    }
}
