/*
 * Grouped feed whose filters space out NewsFlowItem entries. The tail filter matches only those
 * items, while the head filter also matches HistoryItem2. On the recommend tab, the head filter
 * also gets a NativeAdFilter.
 */
package unnamed;

public class NewsTabFeed extends GroupedNewsFeed {
    public NewsTabFeed(BaseChannel2 source) {
        super(source);
    }

    @Override
    ItemFilter createHeadFilter() {
        return createMixFilter();
    }

    @Override
    ItemFilter createTailFilter() {
        return new AdSpacingFilter(new ItemFilter.ItemMatcher() {
            @Override
            public boolean matches(NewsItem2 item) {
                return item instanceof NewsFlowItem;
            }
        });
    }

    private ItemFilter createMixFilter() {
        return new AdSpacingFilter(createRecommendFilter(), new ItemFilter.ItemMatcher() {
            @Override
            public boolean matches(NewsItem2 item) {
                return item instanceof NewsFlowItem || item instanceof HistoryItem2;
            }
        });
    }

    private ItemFilter createRecommendFilter() {
        if (isRecommendTab()) {
            return new NativeAdFilter();
        } else {
            // Every other tab passes null.
            return null;
        }
    }

    private boolean isRecommendTab() {
        // True only when CardManager is enabled and the source id equals a fixed id, ignoring
        // case. Calling equalsIgnoreCase on the literal also copes with a null id.
        return CardManager.isEnabled() && "tuijian".equalsIgnoreCase(getSource().getId());
    }
}
