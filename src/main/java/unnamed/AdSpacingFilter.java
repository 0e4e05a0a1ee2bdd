/*
 * Inserts AdItem entries into a feed list, using spacing values read once from the online
 * configuration: start index, interval and maximum consecutive. Each ItemFilter call first runs
 * the delegate and then places ads. filterItems lays ads out from the top, filterItemsAt counts up
 * to the first existing AD-typed item, and filterItemsFrom spaces new ads after the last one.
 * Spacing counts only items that adMatcher accepts: the compute methods turn a count into a list
 * of gaps, which insertAdsAt then consumes. An interval of zero or less disables insertion.
 */
package unnamed;

import com.opera.android.onlineconfig.OnlineConfiguration;

import java.util.ArrayList;
import java.util.List;

public class AdSpacingFilter extends ChainedItemFilter {
    /**
     * Copied from the configuration in the constructor, so later configuration changes do not
     * affect this instance.
     */
    private final int adStartIndex, adInterval, adMaxConsecutive;
    private ItemFilter.ItemMatcher adMatcher;

    public AdSpacingFilter(ItemFilter.ItemMatcher adMatcher) {
        this(null, adMatcher);
    }

    public AdSpacingFilter(ItemFilter delegate, ItemFilter.ItemMatcher adMatcher) {
        super(delegate);

        final OnlineConfiguration.ConfigData configData = OnlineConfiguration.getInstance().getConfig();
        adInterval = configData.newsAd.interval;
        adMaxConsecutive = configData.newsAd.maxConsecutive;
        adStartIndex = configData.newsAd.startIndex;
        this.adMatcher = adMatcher;
    }

    @Override
    public List<NewsItem2> filterItems(List<NewsItem2> items) {
        return insertAdsFromStart(super.filterItems(items));
    }

    @Override
    public List<NewsItem2> filterItemsAt(List<NewsItem2> items, int position) {
        return insertAdsBetween(super.filterItemsAt(items, position));
    }

    @Override
    public List<NewsItem2> filterItemsFrom(List<NewsItem2> items, int offset) {
        return insertAdsAtEnd(super.filterItemsFrom(items, offset));
    }

    private List<NewsItem2> insertAdsFromStart(List<NewsItem2> allItems) {
        if (adInterval <= 0) {
            return allItems;
        }
        // Example: 7 matching items with start 2 and interval 3 give gaps [2, 3], placing ads
        // before the third and the sixth matching item.
        final int adCount = countAds(allItems, 0, allItems.size());

        return insertAdsAt(allItems, computeAdIndices(adCount, adStartIndex, adInterval), 0);
    }

    protected List<NewsItem2> insertAdsBetween(List<NewsItem2> allItems) {
        // firstMin is maxConsecutive when that is positive and no larger than the interval;
        // otherwise it is the interval itself.
        final int firstMin = adMaxConsecutive > 0 && adMaxConsecutive <= adInterval ? adMaxConsecutive : adInterval;

        if (adInterval <= 0) {
            return allItems;
        }

        // Despite the variable name, this holds the first AD-typed item; when there is none,
        // layout falls back to starting from the top.
        final int lastAdIndex = findFirstAd(allItems);
        if (lastAdIndex < 0) {
            return insertAdsFromStart(allItems);
        }
        // countAds includes its end index, so the first ad's own position is counted if adMatcher
        // accepts it.
        final int adCount = countAds(allItems, 0, lastAdIndex);
        final List<Integer> adIndices = computeAdIndicesWithFirst(adCount, adStartIndex, adInterval, firstMin);
        return insertAdsAt(allItems, adIndices, 0);
    }

    private List<NewsItem2> insertAdsAtEnd(List<NewsItem2> allItems) {
        if (adInterval <= 0) {
            return allItems;
        }

        final int lastAdIndex = findLastAd(allItems);
        if (lastAdIndex < 0) {
            return insertAdsFromStart(allItems);
        }
        // Items up to and including the last ad are copied unchanged; only matching items after it
        // are counted and spaced.
        final int adIndexFrom = lastAdIndex + 1;
        final int adCount = countAds(allItems, adIndexFrom, allItems.size());
        final List<Integer> adIndices = computeSpacedIndices(adCount, adInterval);
        return insertAdsAt(allItems, adIndices, adIndexFrom);
    }

    // Each entry of adIndices is the number of matching items to pass before the next ad is inserted.
    private List<NewsItem2> insertAdsAt(List<NewsItem2> allItems, List<Integer> adIndices, int positionFrom) {
        if (adIndices.isEmpty()) {
            return allItems;
        }

        final List<NewsItem2> result = new ArrayList<NewsItem2>(allItems.size() + adIndices.size());
        // Entries are removed from the given list as they are used; every caller passes a freshly
        // built list.
        int nextAdIndex = adIndices.remove(0);
        for (int i = 0; i < allItems.size(); i++) {
            final NewsItem2 newsItem2 = allItems.get(i);
            if (i >= positionFrom) {
                // The ad goes before the current item once the gap reaches zero, so a gap that
                // reaches zero after the last item adds no trailing ad; -1 means no gaps remain.
                if (nextAdIndex == 0) {
                    result.add(new AdItem());
                    nextAdIndex = adIndices.isEmpty() ? -1 : adIndices.remove(0);
                }
                if (isAd(newsItem2) && nextAdIndex > 0) {
                    --nextAdIndex;
                }
            }
            result.add(newsItem2);
        }
        return result;
    }

    /**
     * Emits start as the first gap, then interval for each further step while the running position
     * stays below total; a start at or beyond total yields no gaps.
     */
    private List<Integer> computeAdIndices(int total, int start, int interval) {
        final List<Integer> result = new ArrayList<Integer>();
        int nextIndex = start;
        while (start < total) {
            result.add(nextIndex);
            start += interval;
            nextIndex = interval;
        }
        return result;
    }

    private List<Integer> computeAdIndicesWithFirst(int total, int first, int interval, int firstMin) {
        final List<Integer> result = new ArrayList<Integer>();
        // Example: total 9, first 2, interval 3 and firstMin 2 give [2, 3, 2]. Taking 2 leaves 7,
        // one full interval leaves 4, and 4 is under 3 + 2 but at least 2 * 2, so a short gap of
        // firstMin closes the list. A total of 10 instead leaves 5 at that point and gets a full
        // 3.
        if (total >= first + firstMin) {
            result.add(first);
            total -= first;

            int intervalCount = total / interval;
            if (intervalCount > 0) {
                while (intervalCount > 1) {
                    result.add(interval);
                    total -= interval;
                    --intervalCount;
                }

                // A remainder below twice firstMin adds no final gap.
                if (total < interval + firstMin) {
                    if (total >= firstMin * 2) {
                        result.add(firstMin);
                    }
                } else {
                    result.add(interval);
                }
            }
        }
        return result;
    }

    /**
     * Emits one interval per started block, so 7 items at interval 3 give [3, 3, 3]; insertAdsAt
     * then places ads before the fourth and seventh matching item, and the third gap goes unused.
     */
    private List<Integer> computeSpacedIndices(int total, int interval) {
        final List<Integer> result = new ArrayList<Integer>();
        while (total > 0) {
            result.add(interval);
            total -= interval;
        }
        return result;
    }

    private int countAds(List<NewsItem2> allItems, int positionFrom, int positionTo) {
        int adCount = 0;
        // The upper bound is inclusive and clamped to the last index, so passing size counts
        // through to the end, and an empty list gives 0.
        for (int i = positionFrom, positionLimit = Math.min(positionTo, allItems.size() - 1); i <= positionLimit; i++) {
            if (isAd(allItems.get(i))) {
                ++adCount;
            }
        }
        return adCount;
    }

    /**
     * Finds ads by item type AD rather than through adMatcher, unlike the counting methods.
     */
    private int findFirstAd(List<NewsItem2> allItems) {
        for (int i = 0; i < allItems.size(); i++) {
            if (allItems.get(i).getType() == NewsItem2.ItemType.AD) {
                return i;
            }
        }
        return -1;
    }

    private int findLastAd(List<NewsItem2> allItems) {
        for (int i = allItems.size() - 1; i >= 0; i--) {
            if (allItems.get(i).getType() == NewsItem2.ItemType.AD) {
                return i;
            }
        }
        return -1;
    }

    private boolean isAd(final NewsItem2 item) {
        return adMatcher.matches(item);
    }
}
