/*
 * Identity ItemFilter whose three methods return the given list object unchanged;
 * ChainedItemFilter falls back to it when no delegate is given.
 */
package unnamed;

import java.util.List;

public class PassThroughFilter implements ItemFilter {
    @Override
    public List<NewsItem2> filterItems(List<NewsItem2> items) {
        return items;
    }

    @Override
    public List<NewsItem2> filterItemsAt(List<NewsItem2> items, int position) {
        return items;
    }

    @Override
    public List<NewsItem2> filterItemsFrom(List<NewsItem2> items, int offset) {
        return items;
    }
}
