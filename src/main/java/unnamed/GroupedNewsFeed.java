/*
 * Feed model that shows the first cached page of a channel as fresh items and folds every later
 * page into one trailing HistoryItem2. buildItems rebuilds items3 from the shared channel cache,
 * passing the fresh items through the subclass head filter and the history through the tail
 * filter. A top load first rewrites the cache through mergeSections, then rebuilds, then marks
 * where the history begins. A forced failed-load callback appends the page and refilters near the
 * old end. Both callbacks then pass the result on through the notify methods.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class GroupedNewsFeed extends ListBackedFeed {
    @Override
    protected ChannelContract getChannel() {
        return getSource();
    }

    private BaseChannel2 source;
    private HistoryItem2 loadMoreItem;

    public GroupedNewsFeed(BaseChannel2 source) {
        this.source = source;
    }

    @Override
    protected void setupSource() {
        buildItems(ChannelProvider.getChannelInstance());
    }

    /**
     * items3 is cleared, then replaced by the filtered fresh list, so the history item is appended
     * to that new list.
     */
    private void buildItems(ChannelContract.ChannelCache channel) {
        items3.clear();
        List<NewsItem2> newItems = new ArrayList<>();
        List<NewsItem2> historyItems = new ArrayList<>();

        // The first page holds the fresh items, the later pages are history
        ChannelContract.ItemResultList results = channel.getChannel(source.getId());
        if (!results.asList().isEmpty()) {
            newItems.addAll(((ChannelContract.ResultPage) results.get(0)).asList());
        }
        for (int i = 1; i < results.size(); ++i) {
            historyItems.addAll(((ChannelContract.ResultPage) results.get(i)).asList());
        }

        // History goes through the tail filter and fresh items through the head filter.
        historyItems = createTailFilter().filterItems(historyItems);
        newItems = createHeadFilter().filterItems(newItems);

        items3 = newItems;

        // A HistoryItem2 is always created, and onLoadResult finds it by reference, but it joins
        // the list only when it holds items.
        loadMoreItem = new HistoryItem2(historyItems);
        if (loadMoreItem.hasItems()) {
            items3.add(loadMoreItem);
        }
    }

    @Override
    public final boolean isActive() {
        // The list is active when it has any fresh item or a history group.
        return !items3.isEmpty();
    }

    @Override
    public void onLoadResult(boolean top, ChannelContract.ResultPage page) {
        if (top) {
            mergeSections(source);
            buildItems(ChannelProvider.getChannelInstance());

            // fp is -1 when there is no history group, and then no tip is added. Otherwise the tip
            // goes just before the group and takes the seq of the second cached page.
            int fp = items3.indexOf(loadMoreItem);
            if (fp >= 0) {
                ChannelContract.ItemResultList results = ChannelProvider.getChannelInstance().getChannel(source.getId());
                if (isActive() && !page.isEmpty()) {
                    items3.add(fp, new LastPositionTip(results.get(1).getSeq(), true));
                }
            }
        }

        notifyLoadResult(top, page);
    }

    /**
     * The first page is kept as it is. Each later page is rebuilt with only its read items, and
     * pages left empty are dropped before the list is written back. For example, pages A, B and C,
     * where C has no read items, become A and a rebuilt B.
     */
    private static void mergeSections(ChannelContract channel) {
        List<ChannelContract.ResultPage> rawList = ChannelProvider.getChannelInstance().getChannel(channel.getId()).asList();
        // With zero or one cached page there is nothing to merge.
        if (rawList.size() <= 1) return;

        List<ChannelContract.ResultPage> updateList = new ArrayList<>();
        Iterator<ChannelContract.ResultPage> sit = rawList.iterator();
        updateList.add(sit.next());
        while (sit.hasNext()) {
            ChannelContract.ResultPage section = sit.next();
            List<NewsItem2> items = new ArrayList<>(section.asList());
            removeInvalid(items);
            if (!items.isEmpty()) {
                updateList.add(buildGroup(items, section.getSeq()));
            }
        }
        ChannelProvider.getChannelInstance().putChannel(channel.getId(), new ChannelContract.ResultList(updateList));
    }

    private static ChannelContract.ResultPage buildGroup(List<NewsItem2> items, long d) {
        return ChannelProvider.getFactory().createPage(items, d);
    }

    private static void removeInvalid(List<NewsItem2> list) {
        Iterator<NewsItem2> it = list.iterator();
        while (it.hasNext()) {
            NewsItem2 item = it.next();
            // Items whose isRead() is false are removed, so only read items stay.
            if (!item.isRead()) {
                it.remove();
            }
        }
    }

    @Override
    public void onLoadFailed(boolean force, ChannelContract.ResultPage page) {
        if (force) {
            // idx is the index of the last item before the append, and the head filter is applied
            // from there.
            int idx = items3.size() - 1;
            items3.addAll(page.asList());
            items3 = createHeadFilter().filterItemsFrom(items3, idx);
        }
        notifyLoadCompleted(force, page);
    }

    BaseChannel2 getSource() {
        return source;
    }

    @Override
    public long getLastUpdateTime() {
        return getLatestItemTime(source);
    }

    /**
     * Subclasses supply the filter for the fresh items and the filter for the history.
     */
    abstract ItemFilter createHeadFilter();

    abstract ItemFilter createTailFilter();
}
