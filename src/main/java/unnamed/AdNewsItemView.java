package unnamed;

/**
 * Wraps an ad entry of the Weiwang feed as an ad event: a feed video.
 */
public class AdNewsItemView extends NewsFeedAd {
    private final ReportedAdNewsItem item;

    public AdNewsItemView(ReportedAdNewsItem item) {
        super(item, AdObject.AdPlatform.WEIWANG, AdStatsEvent.AdSource.WEIWANG);
        this.item = item;
    }

    @Override
    public AdObject.AdStyle getStyle() {
        return AdObject.AdStyle.FEED_VIDEO;
    }

    /**
     * Only entries with a video id are made into ads.
     */
    @Override
    public boolean isVideoAd() {
        return true;
    }

    /**
     * The video that the feed's video view plays.
     */
    @Override
    public String getSource() {
        return item.getVideoUrl();
    }
}
