/*
 * Wraps a source-specific NewsItem as a NewsSourceItem. It chooses a NewsItemLayout once, at
 * construction, and forwards most getters under other names, for example getTitle reads getUrl and
 * getDuration reads getTimestamp. reportExposure and reportClick log statistics events, and a
 * click also sends a report through the item's ad source. The constructor is private, so instances
 * come only from wrap.
 */
package unnamed;

import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.SystemUtil;
import com.opera.newsflow.sourceadapter.NewsItem;

import java.util.List;

public class NewsFlowItem implements NewsSourceItem {
    public static NewsFlowItem wrap(NewsItem newsItem) {
        return new NewsFlowItem(newsItem);
    }

    protected NewsItem newsItem;
    private NewsItemLayout layout;

    private NewsFlowItem(NewsItem newsItem) {
        this.newsItem = newsItem;
        // The layout keeps a reference to this item and calls its getters on every bind. It
        // therefore sees current values even though the layout type is fixed here.
        this.layout = createLayout();
    }

    /**
     * Display type is checked first: BIG_IMAGE, STICK_TOP and YOUKU_VIDEO each get their own
     * layout. After that, a video item gets NewsVideoLayout whatever its images. The rest go by
     * image count, with a null list counted as zero. 0 gives TextLayout, 1 or 2 gives
     * OneImageLayout, and 3 or more gives ThreeImageLayout.
     */
    private NewsItemLayout createLayout() {
        if (newsItem.getDisplayType() == NewsItem.DisplayType.BIG_IMAGE) {
            return new NewsItemLayout.RecommendLayout(this);
        } else if (newsItem.getDisplayType() == NewsItem.DisplayType.STICK_TOP) {
            return new NewsItemLayout.StickTopLayout(this);
        } else if(newsItem.getDisplayType() == NewsItem.DisplayType.YOUKU_VIDEO) {
            return new NewsItemLayout.YoukuVideoLayout(this);
        } else {
            final long imageCount = newsItem.getImages() == null ? 0 : newsItem.getImages().size();
            if(newsItem.isVideo()){
                return new NewsItemLayout.NewsVideoLayout(this);
            }else if (imageCount <= 0) {
                return new NewsItemLayout.TextLayout(this);
            } else if (imageCount < 3) {
                return new NewsItemLayout.OneImageLayout(this);
            } else {
                return new NewsItemLayout.ThreeImageLayout(this);
            }
        }
    }

    public NewsItemLayout getLayout() {
        return layout;
    }

    public String getTitle() {
        return newsItem.getUrl();
    }

    public String getSubtitle() {
        return newsItem.getDescription();
    }

    public String getSource() {
        return newsItem.getSourceName2();
    }

    @Override
    public AdSourceFactory.AdSourceType getSourceType() {
        return newsItem.getAdSource().getSourceType();
    }

    @Override
    public NewsEntry getRawItem() {
        return newsItem;
    }


    public int getCommentCount() {
        return newsItem.getCommentCount();
    }

    public String getCategory() {
        return newsItem.getAuthor();
    }

    public String getContentUrl() {
        if (newsItem.getUrl2() != null) {
            return newsItem.getUrl2();
        }
        return null;
    }

    public String getId() {
        return newsItem.getTitle2();
    }

    public String getPublishTime() {
        return newsItem.getTitle();
    }

    public long getDuration() {
        return newsItem.getTimestamp();
    }

    public boolean isTop() {
        return newsItem.isTop();
    }

    public boolean isPicture() {
        return newsItem.isVideo();
    }

    public long getViewCount() {
        return newsItem.getPublishTime();
    }

    public boolean isLiked() {
        return newsItem.isSticky();
    }

    public NewsItem.SortKey getVideo() {
        return newsItem.getSortKey();
    }

    /**
     * Backed by the wrapped item's isValid(), not by the isVideo() that createLayout tests. Both
     * report methods use this value to decide whether to log the extra RecommendNewsEvent.
     */
    public boolean isVideo(){
        return newsItem.isValid();
    }

    @Override
    public boolean isRead() {
        return newsItem.isFetching();
    }

    @Override
    public ItemType getType() {
        return ItemType.OUPENGNEWS;
    }

    /**
     * Runs only while isFetching() is false, which is the flag isRead() returns, and clear() runs
     * before logging. Example: a BIG_IMAGE item with isValid() true logs a ViewNewsEvent, then a
     * RecommendNewsEvent with style 1 and final argument 1. Other display types get style 2.
     */
    public void reportExposure(ChannelContract channel) {
        if (!newsItem.isFetching()) {
            newsItem.clear();
            // report
            DrarinoStatsReporter.logEvent(new ViewNewsEvent(
                    NewsSource.providerTypeToSource(newsItem.getAdSource().getSourceType()),
                    channel.getId()));
            if(isVideo()) {
                int style = newsItem.getDisplayType() == NewsItem.DisplayType.BIG_IMAGE ? 1 : 2;
                DrarinoStatsReporter.logEvent(new RecommendNewsEvent(channel.getId(), getPublishTime(), style, 1));
            }
        }
    }

    /**
     * Returns null when there are no images or when index is not below the list size. A negative
     * index still reaches images.get and throws.
     */
    public String getImageUrl(int index) {
        List<NewsItem.Image> images = newsItem.getImages();
        if (images != null && images.size() > index) {
            return images.get(index).url;
        }
        return null;
    }

    @Override
    public ItemFactory createFactory() {
        return new ImageItemFactory(this);
    }

    /**
     * There is no guard here, unlike reportExposure. Every call adds the home shortcut if it is
     * missing, refreshes the item, sends a click report stamped with the current time and logs a
     * ReadNewsEvent. The RecommendNewsEvent here passes 2 where exposure passes 1.
     */
    public void reportClick(ChannelContract channel) {

        HomeShortcutHelper.getInstance().addShortcutIfMissing(SystemUtil.getContext(), HomeShortcutHelper.ShortcutType.NEWSFLOW);
        newsItem.refresh();
        JsonConvertible channelInfo = newsItem.getAdSource().createClickReport(
                newsItem.getTitle(), channel.getName(), System.currentTimeMillis());
        newsItem.getAdSource().reportClick(channel.getName(), channelInfo, null);
        DrarinoStatsReporter.logEvent(new ReadNewsEvent(
                NewsSource.providerTypeToSource(newsItem.getAdSource().getSourceType()),
                channel.getId(), newsItem.getTitle()));
        if(isVideo()) {
            int style = newsItem.getDisplayType() == NewsItem.DisplayType.BIG_IMAGE ? 1 : 2;
            DrarinoStatsReporter.logEvent(new RecommendNewsEvent(channel.getId(), getPublishTime(), style, 2));
        }
    }

    /**
     * True only for OneImageLayout and ThreeImageLayout among the layouts createLayout can build.
     */
    public boolean hasLayoutImage() {
        return layout.isImageLayout();
    }
}
