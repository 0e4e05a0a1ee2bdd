/*
 * Base FeedController that ties a list of feed items and a set of FeedListeners to a channel that
 * the subclass supplies. start() registers one shared channel callback, runs setupSource, fills
 * ten placeholder items and signals listeners with onReset. stop() saves the channel by id, runs
 * teardownSource, empties the list and signals again, then unregisters the callback and drops
 * every listener. The initialized flag turns a repeated start or stop into a no-op, so the two
 * calls must alternate. Channel results reach the subclass through onLoadFailed and onLoadResult,
 * and subclasses publish changes through the protected notify methods.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractNewsFeed implements FeedController {
    /**
     * Shared with subclasses; getItems returns this same list object, so callers see and make live
     * changes.
     */
    protected List<NewsItem2> items;

    /**
     * Built once in the constructor, so the object added to the channel in start() is the same one
     * removed in stop().
     */
    private ChannelContract.ChannelListener feedCallback;
    private boolean initialized;
    private List<FeedListener> listeners;

    protected AbstractNewsFeed() {
        this.feedCallback = new ChannelContract.EmptyCallback() {
            @Override
            public void onResultWithFlag(boolean success, boolean isEmpty, ChannelContract.ResultPage resultPage) {
                // The isEmpty flag is dropped here; only the success flag and the page reach
                // onLoadFailed.
                AbstractNewsFeed.this.onLoadFailed(success, resultPage);
            }

            @Override
            public void onResult(boolean emptyCache, ChannelContract.ResultPage resultPage) {
                AbstractNewsFeed.this.onLoadResult(emptyCache, resultPage);
            }
        };
        // The capacity of 10 matches the number of placeholders that initItems adds.
        this.items = new ArrayList<NewsItem2>(10);
        this.listeners = new ArrayList<FeedListener>();
    }

    @Override
    public void start() {
        if (!this.initialized) {
            this.getChannel().addListener(this.feedCallback);
            this.setupSource();
            this.initItems();
            // notifyStateChanged fires after the placeholders are in place, so listeners first see
            // ten DummyItems; initialized is set only once all these steps have run.
            this.notifyStateChanged();
            this.initialized = true;
        }
    }

    // Fills the list with placeholder items until real content arrives.
    protected void initItems() {
        // Clearing first keeps the list at exactly ten entries even when this is called again.
        this.items.clear();
        for (int i = 0; i < 10; i++) {
            this.items.add(new DummyItem());
        }
    }

    void clearItems() {
        items.clear();
    }

    @Override
    public void stop() {
        if (this.initialized) {
            // The channel is saved while the callback is still registered. notifyStateChanged runs
            // before listeners are cleared, so they observe the emptied list, and a later start()
            // has no listeners until some are added again.
            ChannelProvider.getChannelInstance().saveChannel(this.getChannel().getId());
            this.teardownSource();
            this.clearItems();
            this.notifyStateChanged();
            this.getChannel().removeListener(this.feedCallback);
            this.listeners.clear();
            this.initialized = false;
        }
    }

    /**
     * Listeners get onStarted before the channel is cleared.
     */
    @Override
    public final void reset() {
        this.getChannel().hasMore();
        this.notifyLoadStarted();
        this.getChannel().clear();
    }

    /**
     * Listeners get onStopped before the channel is released.
     */
    @Override
    public final void loadNext() {
        this.getChannel().isLoading();
        this.notifyLoadEnded();
        this.getChannel().release();
    }

    @Override
    public final boolean isLoading() {
        return this.getChannel().hasMore();
    }

    @Override
    public final boolean hasMore() {
        return this.getChannel().isLoading();
    }

    @Override
    public final void addListener(FeedListener listener) {
        // Membership uses equals, so adding the same listener twice keeps a single entry.
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    @Override
    public final void removeListener(FeedListener listener) {
        if (this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Each notifier calls the listener method named in its body on every registered listener, in
     * the order they were added.
     */
    final void notifyLoadEnded() {
        for (FeedListener listener : this.listeners) {
            listener.onStopped();
        }
    }

    protected final void notifyLoadCompleted(boolean success, ChannelContract.ResultPage resultPage) {
        for (FeedListener listener : this.listeners) {
            listener.onLoadFailed(success, resultPage);
        }
    }

    final void notifyLoadStarted() {
        for (FeedListener listener : this.listeners) {
            listener.onStarted();
        }
    }

    protected final void notifyLoadResult(boolean success, ChannelContract.ResultPage resultPage) {
        for (FeedListener listener : this.listeners) {
            listener.onLoadFinished(success, resultPage);
        }
    }

    final void notifyStateChanged() {
        for (FeedListener listener : this.listeners) {
            listener.onReset();
        }
    }

    protected final void notifyItemShown(int i, NewsItem2 newsItem2) {
        for (FeedListener listener : this.listeners) {
            listener.onItemRemoved(i, newsItem2);
        }
    }

    protected final void notifyItemHidden(int i, NewsItem2 newsItem2) {
        for (FeedListener listener : this.listeners) {
            listener.onItemInserted(i, newsItem2);
        }
    }

    /**
     * Reads the channel's stored items from ChannelProvider by id and returns the first item's
     * sequence value, or -1 when none are stored; for example, a stored list whose first item has
     * seq 42 gives 42.
     */
    final long getLatestItemTime(ChannelContract channel) {
        ChannelContract.ItemResultList result = ChannelProvider.getChannelInstance().getChannel(channel.getId());
        return result.isEmpty() ? -1 : result.get(0).getSeq();
    }

    protected final List<NewsItem2> getItems() {
        return items;
    }

    /**
     * Receives what the channel callback's onResultWithFlag delivers.
     */
    protected abstract void onLoadFailed(boolean success, ChannelContract.ResultPage resultPage);

    /**
     * Receives what the callback's onResult delivers, including its emptyCache flag.
     */
    protected abstract void onLoadResult(boolean emptyCache, ChannelContract.ResultPage resultPage);
    protected abstract ChannelContract getChannel();
    protected abstract void setupSource();
    protected abstract void teardownSource();
}
