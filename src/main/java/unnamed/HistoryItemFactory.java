/*
 * Delegates to the item's getRenderer, so every factory for one HistoryItem2 yields the same
 * cached renderer.
 */
package unnamed;

public class HistoryItemFactory implements ItemFactory {
    private HistoryItem2 historyItem;

    public HistoryItemFactory(HistoryItem2 historyItem) {
        this.historyItem = historyItem;
    }

    @Override
    public NewsItemRenderer createRenderer(NewsChannelFeed feed) {
        return historyItem.getRenderer(feed);
    }
}
