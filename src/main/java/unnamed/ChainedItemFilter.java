/*
 * ItemFilter that forwards every call to a delegate, so a subclass can override a method, call
 * super to get the delegate's result and then post-process it.
 */
package unnamed;

import java.util.List;

public class ChainedItemFilter implements ItemFilter {
    private ItemFilter delegate;

    public ChainedItemFilter() {
        this(null);
    }

    public ChainedItemFilter(ItemFilter delegate) {
        // A null delegate becomes a PassThroughFilter, so super calls never hit null and simply
        // return the input list.
        this.delegate = delegate != null ? delegate : new PassThroughFilter();
    }

    @Override
    public List<NewsItem2> filterItems(List<NewsItem2> items) {
        return delegate.filterItems(items);
    }

    @Override
    public List<NewsItem2> filterItemsAt(List<NewsItem2> items, int position) {
        return delegate.filterItemsAt(items, position);
    }

    @Override
    public List<NewsItem2> filterItemsFrom(List<NewsItem2> items, int offset) {
        return delegate.filterItemsFrom(items, offset);
    }
}
