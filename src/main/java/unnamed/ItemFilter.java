/*
 * Contract for filters that transform a feed list as a whole, at a position or from an offset,
 * plus an item predicate.
 */
package unnamed;

import java.util.List;

public interface ItemFilter {
    List<NewsItem2> filterItems(List<NewsItem2> items);
    List<NewsItem2> filterItemsAt(List<NewsItem2> items, int position);
    List<NewsItem2> filterItemsFrom(List<NewsItem2> items, int offset);

    public interface ItemMatcher {
        boolean matches(final NewsItem2 item);
    }
}
