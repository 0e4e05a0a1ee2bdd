/*
 * Feed entry that groups other entries, with a random UUID and the HISTORY type. The list is
 * copied at construction, so later changes to the caller's list do not reach it, though getItems
 * exposes the copy itself. The renderer is created on the first getRenderer call and returned
 * again on every later call.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HistoryItem2 implements NewsItem2 {
    private List<NewsItem2> items;
    private boolean sticky;
    private String uuid;
    private NewsItemRenderer cachedRenderer;

    public HistoryItem2(List<NewsItem2> items) {
        uuid = UUID.randomUUID().toString();
        this.items = new ArrayList<>(items);
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public ItemType getType() {
        return ItemType.HISTORY;
    }

    @Override
    public boolean isRead() {
        return sticky;
    }

    @Override
    public ItemFactory createFactory() {
        return new HistoryItemFactory(this);
    }

    public boolean hasItems() {
        return !items.isEmpty();
    }

    public List<NewsItem2> getItems() {
        return items;
    }

    public NewsItemRenderer getRenderer(NewsChannelFeed feed) {
        if (cachedRenderer == null) {
            // The feed argument plays no part; only the first call constructs a HistoryItem3.
            cachedRenderer = new HistoryItem3(this);
        }
        return cachedRenderer;
    }
}
