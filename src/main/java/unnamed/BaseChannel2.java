/*
 * Provides the shared lifecycle for a channel that loads pages of news items. The superclass's
 * loaded flag gates every operation, and two atomic flags track a running refresh and a running
 * load-more. setEnabled and release start work through beginRefresh or beginLoadMore and then call
 * the subclass hooks fetchData or fetchMore. Subclasses report back through finishRefresh or
 * finishLoadMore, which post the outcome to the UI thread for every registered listener.
 * buildAndCache and buildPageFiltered turn item lists into timestamped pages and add the non-empty
 * ones to the channel cache, at the top or at the tail.
 */
package unnamed;

import android.util.Log;

import com.opera.android.utilities.Check;
import com.opera.base.ThreadUtils;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;


public abstract class BaseChannel2 extends BaseChannel {

    public enum LoadStatus {
        SUCCESS,
        NO_NETWORK,
        HTTP_ERROR,
        INTERNAL_ERROR
    }

    /**
     * A copy-on-write list lets the dispatch loops iterate a snapshot, so listeners added or
     * removed during a dispatch do not disturb the loop in progress.
     */
    private CopyOnWriteArrayList<ChannelContract.ChannelListener> listeners;
    /**
     * Set by beginRefresh and cleared by finishRefresh or refresh(). hasMore() reports it, and
     * setEnabled refuses to start while it is true.
     */
    private AtomicBoolean refreshing;
    /**
     * Set by beginLoadMore and cleared by finishLoadMore or refresh(). isLoading() reports it, and
     * release refuses to start while it is true.
     */
    private AtomicBoolean loadingMore;

    protected abstract void fetchData(boolean fresh);

    protected abstract void fetchMore();
    
    public BaseChannel2(ChannelConfig config) {
        super(config);
        listeners = new CopyOnWriteArrayList<ChannelContract.ChannelListener>();
        refreshing = new AtomicBoolean(false);
        loadingMore = new AtomicBoolean(false);
    }

    /**
     * Each call asks the data source for a new store object for this channel id.
     */
    public final ChannelContract.ChannelStore getStore() {
        return getDataSource().createStore(getId());
    }

    @Override
    public void refresh() {
        if (isLoaded()) {
            Check.fail();
            return;
        }
        refreshing.set(false);
        loadingMore.set(false);
        setLoaded(true);
    }

    @Override
    public void loadMore() {
        if (!isLoaded()) {
            Check.fail();
            return;
        }
        log("deInit");
        setLoaded(false);
    }

    @Override
    public boolean hasMore() {
        return refreshing.get();
    }

    @Override
    public boolean isLoading() {
        return loadingMore.get();
    }

    protected void beginRefresh() {
        refreshing.set(true);
        notifyRefreshStarted();
    }

    /**
     * Listeners see only success or failure, so every status other than SUCCESS counts as a
     * failure. The flag is cleared right after posting, so it can read false before the listeners
     * have run.
     */
    protected void finishRefresh(final LoadStatus status, final ChannelContract.ResultPage data) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dispatchResult(status == LoadStatus.SUCCESS, data);
            }
        });
        refreshing.set(false);
    }

    protected final void beginLoadMore() {
        loadingMore.set(true);
        notifyLoadMoreStarted();
    }

    /**
     * The flag is cleared before posting, and hasMore is passed to the listeners unchanged.
     */
    protected void finishLoadMore(final LoadStatus status, final boolean hasMore, final ChannelContract.ResultPage data) {
        loadingMore.set(false);
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dispatchResultWithFlag(status == LoadStatus.SUCCESS, hasMore, data);
            }
        });
    }

    @Override
    public void setEnabled(boolean needDeleteData) {
        if (!isLoaded()) {
            Check.fail();
            return;
        }
        if (hasMore()) {
            Check.fail();
            return;
        }
        log("refresh");
        beginRefresh();
        fetchData(needDeleteData);
    }

    @Override
    public void clear() {
        // Performs a refresh with true passed on to fetchData.
        setEnabled(true);
    }

    @Override
    public void release() {
        if (!isLoaded()) {
            Check.fail();
            return;
        }
        if (isLoading()) {
            Check.fail();
            return;
        }
        log("loadMoreEx");
        if (loadingMore.get()) {
            Check.fail();
        } else {
            beginLoadMore();
            fetchMore();
        }
    }

    @Override
    public void addListener(ChannelContract.ChannelListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ChannelContract.ChannelListener listener) {
        listeners.remove(listener);
    }

    public void clearListeners() {
        listeners.clear();
    }

    protected void dispatchResult(boolean success, ChannelContract.ResultPage records) {
        for (ChannelContract.ChannelListener l : listeners) {
            l.onResult(success, records);
        }
    }

    protected void dispatchResultWithFlag(boolean success, boolean hasMore, ChannelContract.ResultPage records) {
        for (ChannelContract.ChannelListener listener : listeners) {
            listener.onResultWithFlag(success, hasMore, records);
        }
    }

    /**
     * The start of a load-more reaches listeners as onEnd.
     */
    protected void notifyLoadMoreStarted() {
        for (ChannelContract.ChannelListener l : listeners) {
            l.onEnd();
        }
    }

    /**
     * The start of a refresh reaches listeners as onStart.
     */
    protected void notifyRefreshStarted() {
        for (ChannelContract.ChannelListener l : listeners) {
            l.onStart();
        }
    }

    protected void log(String msg) {
        Log.v("DrarinoSimpleChannel", "Channel id: " + getName() + " --- " + msg);
    }

    /**
     * The current time becomes the page's sequence value. Only a non-empty list is cached, and it
     * is inserted before all existing pages.
     */
    protected ChannelContract.ResultPage buildAndCache(List<NewsItem2> list) {
        ChannelContract.ResultPage data = getDataSource().createPage(list, System.currentTimeMillis());
        if (!list.isEmpty()) {
            getCache().addRecord(getId(), data, ChannelContract.ChannelCache.Placement.TOP);
        }
        return data;
    }

    /**
     * Top flow items are removed from the caller's list in place, so the list passed in is
     * changed. Example: five items with two on top give a three-item page appended at the tail; if
     * all five are on top, an empty page is returned and nothing is cached.
     */
    protected ChannelContract.ResultPage buildPageFiltered(List<NewsItem2> list, boolean hasMore) {
        Iterator<NewsItem2> it = list.iterator();
        while (it.hasNext()) {
            NewsItem2 item = it.next();
            if (item instanceof NewsFlowItem && ((NewsFlowItem) item).isTop()) {
                it.remove();
            }
        }

        ChannelContract.ResultPage data = getDataSource().createPage(list, System.currentTimeMillis());
        if (!data.isEmpty()) {
            getCache().addRecord(getId(), data, ChannelContract.ChannelCache.Placement.TAIL);
        }
        return data;
    }
}
