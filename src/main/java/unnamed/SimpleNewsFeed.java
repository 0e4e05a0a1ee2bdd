package unnamed;

import java.util.List;

/**
 * Single-list feed model over one channel. items3 is built from the cache's items for the source
 * id and passed through the subclass filter. A top load puts the new page at index 0, followed by
 * a LastPositionTip when the list already had items, then refilters. A forced failed-load callback
 * appends the page and refilters from the old end.
 */
public abstract class SimpleNewsFeed extends ListBackedFeed {
    @Override
    protected ChannelContract getChannel() {
        return getSource();
    }

    private BaseChannel2 source;

    public SimpleNewsFeed(BaseChannel2 source) {
        this.source = source;
    }

    @Override
    protected void setupSource() {
        buildItems(ChannelProvider.getChannelInstance());
    }

    private void buildItems(ChannelContract.ChannelCache channel) {
        items3.clear();
        List<NewsItem2> list = channel.getItems(source.getId());
        items3.addAll(list);
        items3 = createFilter().filterItems(items3);
    }

    abstract ItemFilter createFilter();

    @Override
    public long getLastUpdateTime() {
        return getLatestItemTime(source);
    }

    @Override
    public boolean isActive() {
        return !items3.isEmpty();
    }

    @Override
    public void onLoadResult(boolean top, ChannelContract.ResultPage page) {
        if (top) {
            ChannelContract.ItemResultList results = ChannelProvider.getChannelInstance().getChannel(source.getId());
            if (isActive() && !page.isEmpty()) {
                // The tip goes in first at index 0, and the page is then inserted at 0, so the
                // order is new items, tip, old items. The tip takes the seq of the second cached
                // page.
                items3.add(0, new LastPositionTip(results.get(1).getSeq(), true));
            }
            items3.addAll(0, page.asList());
            items3 = createFilter().filterItemsAt(items3, page.size());
        }

        notifyLoadResult(top, page);
    }

    @Override
    public void onLoadFailed(boolean force, ChannelContract.ResultPage page) {
        if (force) {
            // idx is the old size, which is the index of the first appended item.
            int idx = items3.size();
            items3.addAll(page.asList());
            items3 = createFilter().filterItemsFrom(items3, idx);
        }
        notifyLoadCompleted(force, page);
    }

    BaseChannel2 getSource() {
        return source;
    }
}
