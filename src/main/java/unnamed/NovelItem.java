/*
 * Wraps a Novel17kDataItem as a NOVEL_17K_ITEM row rendered through a RecommendItemFactory. Its
 * getters forward to the data item under other names: getTitle reads getItemId, getCoverUrl reads
 * getSummary and getImageUrl reads getUrl. It also logs exposure and click statistics.
 */
package unnamed;

import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.SystemUtil;
import com.opera.newsflow.sourceadapter.novel17k.Novel17kDataItem;

public class NovelItem implements NewsSourceItem {

    public static NovelItem wrap(Novel17kDataItem newsItem) {
        return new NovelItem(newsItem);
    }

    /**
     * Set only by the constructor; wrap and the public constructor both take it as given.
     */
    protected Novel17kDataItem dataItem;

    public NovelItem(Novel17kDataItem dataItem) {
        this.dataItem = dataItem;
    }

    public String getTitle() {
        return dataItem.getItemId();
    }

    public String getSummary() {
        return dataItem.getTitle();
    }

    public String getCategory() {
        return dataItem.getCover();
    }

    public String getAuthor() {
        return dataItem.getAuthor();
    }

    public String getCoverUrl() {
        return dataItem.getSummary();
    }

    public String getLink() {
        return dataItem.getCategory();
    }

    public String getImageUrl() {
        return dataItem.getUrl();
    }

    @Override
    public AdSourceFactory.AdSourceType getSourceType() {
        return dataItem.getAdSource().getSourceType();
    }

    @Override
    public NewsEntry getRawItem() {
        return dataItem;
    }

    /**
     * Logs only while isFetching() is false, which is the same flag isRead() returns, and clear()
     * runs first.
     */
    public void reportExposure(ChannelContract channel) {
        if (!dataItem.isFetching()) {
            dataItem.clear();
            // report
            DrarinoStatsReporter.logEvent(new ViewNewsEvent(NewsSource.providerTypeToSource(dataItem.getAdSource().getSourceType()),
                    channel.getId()));
        }
    }

    @Override
    public boolean isRead() {
        return dataItem.isFetching();
    }

    /**
     * Every call adds the home shortcut if missing, refreshes the item and logs a ReadNewsEvent
     * keyed by item id. Unlike NewsFlowItem, it sends no ad-source click report.
     */
    public void reportClick(ChannelContract channel) {
        HomeShortcutHelper.getInstance().addShortcutIfMissing(SystemUtil.getContext(), HomeShortcutHelper.ShortcutType.NEWSFLOW);
        dataItem.refresh();
        DrarinoStatsReporter.logEvent(new ReadNewsEvent(
                NewsSource.providerTypeToSource(dataItem.getAdSource().getSourceType()),
                channel.getId(), dataItem.getItemId()));
    }

    @Override
    public ItemType getType() {
        return ItemType.NOVEL_17K_ITEM;
    }

    @Override
    public ItemFactory createFactory() {
        return new RecommendItemFactory(this);
    }
}
