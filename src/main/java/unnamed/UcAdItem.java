package unnamed;

/**
 * Wraps an ad article of a UC channel as an ad event of the UC or the FL_UC platform.
 */
public class UcAdItem extends NewsFeedAd {
    private final UcNewsItem item;

    public UcAdItem(UcNewsItem item, AdObject.AdPlatform platform, AdStatsEvent.AdSource statsSource) {
        super(item, platform, statsSource);
        this.item = item;
    }

    /**
     * Three thumbnails make a three-image ad, a video a feed video, anything else a big image.
     */
    @Override
    public AdObject.AdStyle getStyle() {
        if (item.isVideo()) {
            return AdObject.AdStyle.FEED_VIDEO;
        }
        if (item.thumbnails != null && item.thumbnails.size() >= 3) {
            return AdObject.AdStyle.THREEIMAGE;
        }
        return AdObject.AdStyle.BIGIMAGE;
    }

    @Override
    public boolean isVideoAd() {
        return item.isVideo();
    }

    @Override
    public String getSource() {
        return item.sourceName;
    }

    /**
     * A click opens the app download when the ad has one, else the article.
     */
    @Override
    String getClickUrl() {
        return item.downloadUrl != null ? item.downloadUrl : item.linkUrl;
    }
}
