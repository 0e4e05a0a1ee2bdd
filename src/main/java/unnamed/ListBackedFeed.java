/*
 * Base for feed models whose visible items live in items3, which subclasses fill. getState exposes
 * items3 while isActive() holds and the parent's getItems() otherwise, wrapping either in a new
 * ItemList on each call. clearError, resume and pause add or remove a tip at index 0 depending on
 * whether a UuidFlowItem is already there.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public abstract class ListBackedFeed extends AbstractNewsFeed {
    protected List<NewsItem2> items3 = new ArrayList<>();

    @Override
    protected final void teardownSource() {
        items3.clear();
    }

    @Override
    public final ChannelContract.ItemCollection getState() {
        return new ChannelContract.ItemList(isActive() ? items3 : getItems());
    }

    @Override
    public final ChannelContract.ItemCollection getPendingState() {
        return new ChannelContract.ItemList(items3);
    }

    @Override
    public final void clearError() {
        // In the shown subclasses isActive() implies a non-empty list, so get(0) has an element to
        // read.
        if (isActive() && !(items3.get(0) instanceof UuidFlowItem)) {
            items3.add(0, new NewContentRefreshTip());
            notifyStateChanged();
        }
    }

    @Override
    public final void resume() {
        if (isActive() && (items3.get(0) instanceof UuidFlowItem)) {
            items3.remove(0);
            notifyStateChanged();
        }
    }

    @Override
    public final void pause() {
        if (isActive() && !(items3.get(0) instanceof UuidFlowItem)) {
            items3.add(0, new NewArriveTip());
        }

        // pause() notifies listeners even when no tip was inserted.
        notifyStateChanged();
    }

    @Override
    public final void setPosition(int position) {
        if (position < 0 || position >= items3.size()) return;

        NewsItem2 last = items3.get(position);
        notifyItemHidden(position, last);
    }

    @Override
    public final void setLimit(int limit) {
        if (limit < 0 || limit >= items3.size()) return;

        // Out-of-range limits are ignored. Otherwise the item at that index is removed and
        // reported through notifyItemShown.
        notifyItemShown(limit, items3.remove(limit));
    }
}
