/*
 * Base view for one channel's feed. show() builds a vertical list with a card adapter that reads
 * from a bridge to the channel, starts the controller that each subclass returns from
 * getController(), and subscribes to app events. hide() undoes those steps in reverse order and
 * empties the adapter. The controller calls back through the FeedListener methods, which reset the
 * adapter from getController().getState() or pass single changes on to it. Scroll events and load
 * callbacks push refresh and status changes to the registered RefreshableList observers. Fields
 * recyclerView and adapter are set in show(), so the methods that use them need show() to have run
 * first.
 */
package unnamed;

import android.content.Context;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.opera.android.EventDispatcher;
import com.opera.android.settings.SettingChangedEvent;

public abstract class BaseFeedView implements FeedController.FeedListener, FeedView {
    /**
     * Package-visible so subclasses can read resources and add decorations to the list.
     */
    Context context;
    NewsRecyclerView recyclerView;
    CardAdapter adapter;

    private ChannelContract source;
    private NewsChannelFeed itemProvider;

    /**
     * Observers are told about failed loads, changes of the top state and reaching the end of the
     * list.
     */
    private ObserverList<RefreshableList> listeners;
    private EventHandler eventHandler;

    /**
     * Starts false, so the first onTopStateChanged(true) is forwarded and a first
     * onTopStateChanged(false) is not.
     */
    private boolean scrolledToTop;

    public BaseFeedView(Context context, ChannelContract source, NewsActionListener actionListener) {
        this.context = context;
        this.source = source;
        listeners = new ObserverList<>();
        // The adapter reads its cards through this bridge, which is built once and reused by every
        // show().
        itemProvider = new NewsFeedBridge(this, this.source, actionListener);
        eventHandler = new EventHandler();
    }

    @Override
    public void register(Object listener) {
        // A listener that is not a RefreshableList fails the cast with a ClassCastException.
        addListener((RefreshableList) listener);
    }

    @Override
    public void unregister(Object listener) {
        removeListener((RefreshableList) listener);
    }

    @Override
    public void show() {
        recyclerView = createRecyclerView(context);
        adapter = createAdapter(context, itemProvider, source);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);
        // The controller is started and this view registered before onReset(), so the adapter is
        // filled with the current state at once.
        getController().start();
        getController().addListener(this);
        onReset();
        EventDispatcher.register(eventHandler);
    }

    @Override
    public void hide() {
        // Events are unsubscribed first, so no handler touches the adapter while the list is being
        // detached and cleared.
        EventDispatcher.unregister(eventHandler);
        getController().removeListener(this);
        getController().stop();
        recyclerView.removeOnScrollListener(scrollListener);
        recyclerView.setAdapter(null);
        adapter.clearCards();
    }

    private NewsRecyclerView createRecyclerView(Context context) {
        NewsRecyclerView recyclerView = new NewsRecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // With no item animator, inserts and removals show at once instead of animating.
        recyclerView.setItemAnimator(null);
        return recyclerView;
    }

    private static CardAdapter createAdapter(Context context, NewsChannelFeed feed, ChannelContract source) {
        return new CardAdapter(context, feed, source);
    }

    @Override
    public final RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onStopped() {

    }

    @Override
    public void onLoadFailed(boolean force, final ChannelContract.ResultPage page) {
        onReset();

        // force true with a non-empty page gives NORMAL, force true with an empty page gives
        // NO_MORE, and force false gives ERROR whatever the page holds.
        final RefreshableList.LoadStatus status = force
                ? (!page.isEmpty() ? RefreshableList.LoadStatus.NORMAL : RefreshableList.LoadStatus.NO_MORE)
                : RefreshableList.LoadStatus.ERROR;
        listeners.forEach(new ObserverList.ElementVisitor<RefreshableList>() {
            @Override
            public void accept(RefreshableList refreshableList) {
                refreshableList.setStatus(status);
            }
        });
    }

    @Override
    public void onLoadFinished(boolean force, ChannelContract.ResultPage page) {
        onReset();
        // Beyond the reset, a forced load redraws every visible card.
        if (force) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void restoreState(Parcelable savedState) {
        recyclerView.onRestoreInstanceState(savedState);
    }

    @Override
    public boolean hasContent() {
        // True only when item 0 is fully visible, that is, the list is at its very top. The cast
        // relies on the LinearLayoutManager set in createRecyclerView.
        LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisible = lm.findFirstCompletelyVisibleItemPosition();
        return firstVisible == 0;
    }

    @Override
    public void setRefreshing(boolean animated) {
        if (!hasContent()) {
            // Stopping a running fling first keeps it from fighting the jump back to the top.
            recyclerView.stopScroll();
            LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
            int offset = lm.findFirstVisibleItemPosition();
            // Only animate the scroll when the list is close to the top
            if (offset > 10 || !animated) {
                recyclerView.scrollToPosition(0);
            } else {
                recyclerView.smoothScrollToPosition(0);
            }
        }
    }

    /**
     * Linear search by card key, where the first match wins. With no match, targetPosition stays
     * -1 and the list does not move. A null id throws on id.equals.
     */
    private void scrollToItemById(String id) {
        int itemCount = adapter.getItemCount();
        int targetPosition = -1;
        for (int i = 0; i < itemCount; ++i) {
            if (id.equals(adapter.getCard(i).getKey())) {
                targetPosition = i;
                break;
            }
        }

        if (targetPosition >= 0 && targetPosition < itemCount) {
            recyclerView.scrollToPosition(targetPosition);
        }
    }

    @Override
    public Parcelable saveState() {
        return recyclerView.onSaveInstanceState();
    }

    private FeedScrollListener scrollListener = new FeedScrollListener() {
        @Override
        public void onTopStateChanged(final boolean atTop) {
            // Observers are notified only when the state flips, so repeated callbacks with the
            // same value are dropped.
            if (atTop != scrolledToTop) {
                listeners.forEach(new ObserverList.ElementVisitor<RefreshableList>() {
                    @Override
                    public void accept(RefreshableList refreshableList) {
                        refreshableList.setRefreshing(atTop);
                    }
                });
                scrolledToTop = atTop;
            }
        }

        @Override
        public void onReachEnd(View v) {
            listeners.forEach(new ObserverList.ElementVisitor<RefreshableList>() {
                @Override
                public void accept(RefreshableList refreshableList) {
                    refreshableList.reload();
                }
            });
            if (!getController().hasMore()) {
                getController().loadNext();
            }
        }
    };

    @Override
    public void onReset() {
        // Replaces the adapter's data with the controller's current state. Both load callbacks and
        // show() go through here.
        adapter.setData(getController().getState());
    }

    @Override
    public void onItemInserted(int position, NewsItem2 item) {
        adapter.notifyItemChanged(position);
    }

    @Override
    public void onItemRemoved(int position, NewsItem2 item) {
        adapter.removeCard(position);
    }

    public final void removeListener(RefreshableList listener) {
        listeners.unregister(listener);
    }

    public final void addListener(RefreshableList listener) {
        listeners.register(listener);
    }

    class EventHandler {
        @Subscribe
        public void onSettingChanged(SettingChangedEvent event) {
            // The adapter null check covers a setting event that arrives before any adapter
            // exists.
            if (event.key.equals("smart_no_image") && adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Subscribe
        public void onSourceChanged(ChannelItem e) {
            // Reference comparison, so only events carrying this view's own channel object redraw
            // it.
            if (source == e.channel) {
                adapter.notifyDataSetChanged();
            }
        }

        @Subscribe
        public void onItemRemoveRequested(PositionedFeedItem e) {
            if (source == e.item) {
                ChannelContract.ItemCollection collection = getController().getPendingState();
                // The index is checked against the pending state, and only card items are dropped.
                // In ListBackedFeed, setLimit removes the item at that index.
                if (e.position < collection.size() && collection.get(e.position) instanceof CardItem) {
                    getController().setLimit(e.position);
                }
            }
        }

        @Subscribe
        public void onChannelChanged(JokeClosedEvent e) {
            // Only views whose source is a NewsChannel react. They scroll to the card whose key
            // equals the event's item id.
            if (!(source instanceof NewsChannel)) return;
            scrollToItemById(e.itemId);
        }
    }
}
