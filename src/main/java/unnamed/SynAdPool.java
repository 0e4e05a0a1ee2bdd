/*
 * Base for pools built from other pools. The list of PoolItems is fixed at construction. On each
 * show, the subclass picks one item and the request goes to the pool that item wraps. Limits come
 * from the SourceConfig, as in a single-source pool. Items wrap AdPoolSource2, so pools can nest.
 */
package unnamed;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.base.ThreadUtils;

import java.util.LinkedList;
import java.util.List;

public abstract class SynAdPool<T extends SynAdPool.PoolItem> implements AdPoolSource2 {
    protected List<T> items;
    private String name;
    private int requestLimit;
    private int showLimit;
    private int retryLimit;
    private int fetchTimeout;

    public SynAdPool(String name, List<T> items, ConfiguredPool.SourceConfig param) {
        this.name = name;
        // Copied into a new LinkedList, so later changes to the builder's list do not reach the
        // pool.
        this.items = new LinkedList<>(items);
        this.requestLimit = param.getRequestLimit();
        this.showLimit = param.getShowLimit();
        this.retryLimit = param.getRetryLimit();
        this.fetchTimeout = param.getFetchTimeout();
    }

    /**
     * Called with the pool's own list on each show. The item it returns is shown directly.
     */
    protected abstract PoolItem selectItem(List<T> items);

    @Override
    public void show(final Activity activity, final ViewGroup adContainer, TextView textView, final int priority, AdView.AdViewCallback callback) {
        // Checked on entry, before any item is chosen: this must run on the main thread.
        ThreadUtils.checkOnMainThread();
        // With no items, the caller gets onShown at once, although nothing was shown.
        if (items.isEmpty()) {
            callback.onShown();
            return;
        }
        PoolItem item = selectItem(items);
        item.show(activity, adContainer, textView, priority, callback);
    }

    @Override
    public String getId() {
        return name;
    }

    @Override
    public int getShowLimit() {
        return showLimit;
    }

    @Override
    public int getRequestLimit() {
        return requestLimit;
    }

    @Override
    public int getRetryLimit() {
        return retryLimit;
    }

    @Override
    public int getFetchTimeout() {
        return fetchTimeout;
    }

    public static abstract class PoolBuilder<T extends PoolItem, R extends SynAdPool> {
        String name;
        List<T> items;

        public PoolBuilder(String name) {
            this.name = name;
            this.items = new LinkedList<>();
        }
    }

    public static abstract class PoolItem {
        /**
         * The wrapped pool that receives the show request.
         */
        protected final AdPoolSource2 pool;

        protected PoolItem(AdPoolSource2 pool) {
            this.pool = pool;
        }

        public void show(final Activity activity, final ViewGroup adContainer, TextView textView, final int priority, AdView.AdViewCallback callback) {
            pool.show(activity, adContainer, textView, priority, callback);
        }
    }
}
