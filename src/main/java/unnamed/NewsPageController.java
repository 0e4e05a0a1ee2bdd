/*
 * Runs one news channel page. prepareForShow builds a NewsFlowContainer around a FeedView and
 * wires up listeners and a refresh timer; release tears them down again and nulls the view and the
 * feed controller. Expansion (visible), activity (active) and highlighting (autoLoadEnabled)
 * decide how stale data is handled: a forced pull refresh, a delayed silent refresh after network
 * changes or activation, a new-content tip while expanded, or a background feed reset while
 * collapsed. Staleness compares lastRefreshTime, taken from the feed controller's last update
 * time, against the configured cache-expiry and refresh-interval seconds. Many methods check
 * isAttached first because the view exists only between those two calls.
 */
package unnamed;

import com.opera.android.OpThemedToast;
import android.content.Context;
import android.net.NetworkInfo;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.onlineconfig.OnlineConfiguration;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.Check;
import com.opera.android.utilities.ConnectivityMonitor;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.base.ThreadUtils;
import com.opera.newsflow.NewsFlowManager;
import com.opera.newsflow.channel.impl.DrarinoMeituChannel;
import com.opera.newsflow.sourceadapter.meitu.DrarinoMeituAlbumItem;
import com.tencent.mtt.R;

import java.util.Timer;
import java.util.TimerTask;

public class NewsPageController implements NewsFlowContainer.Listener, NewsFlowContainer.ScrollCallback, ExpandablePanel, NewsFlowPage,
									 NewsActionListener {
    private Context context;
    private NewsFlowContainer listView;
    private ChannelContract channel;
    private FeedView feedController;
    /**
     * Expanded state, set by setLocked, setExpanded and onPullChanged; it chooses between showing
     * a tip and preloading.
     */
    private boolean visible;
    /**
     * Set by setHighlighted; background preloading and next-page loading run only while this is
     * true and the page is collapsed.
     */
    private boolean autoLoadEnabled;
    private ExpandablePanel.PanelListener listener;
    /**
     * State received while detached, applied later by prepareForShow; saveState and release
     * discard it.
     */
    private Parcelable savedState;
    /**
     * Set when a link opens on a collapsed page, so the expansion done for navigation does not
     * also trigger a refresh; onPullChanged clears it on every expansion.
     */
    private boolean skipNextRefresh;
    private Timer refreshTimer;
    /**
     * Epoch milliseconds of the feed's last update. It starts at 0, so the cache counts as expired
     * until the feed reports a time.
     */
    private long lastRefreshTime;
    private NewsFlowPage.PageListener pageListener;
    /**
     * Non-null only while a silent refresh is queued, which keeps at most one queued at a time.
     */
    private Runnable pendingRefreshTask;
    private boolean attached, active;
    /**
     * Only onStarted and onLoadFinished react; the other callbacks are empty.
     */
    private FeedController.FeedListener feedListener = new FeedController.FeedListener() {
        @Override
        public void onStarted() {
            // A starting load hides any tip and stops the timer, which onLoadFinished or
            // onRefreshDone later restarts.
            listView.hideTip();
            stopTimer();
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onReset() {
        }

        @Override
        public void onLoadFinished(boolean success, ChannelContract.ResultPage result) {
            // -1 marks a failed load. The next-page check uses lastRefreshTime before it is
            // overwritten below, so it measures the time since the previous update.
            int newCnt = success ? result.size() : -1;
            maybeLoadNextPage(lastRefreshTime, newCnt);

            // A negative update time means the feed has none, which leaves lastRefreshTime and the
            // timer as they were.
            if (feedController.getController().getLastUpdateTime() >= 0) {
                lastRefreshTime = feedController.getController().getLastUpdateTime();
                if (isActive()) {
                    startTimer();
                }
            }
            if (listView != null) {
                String tip;
                if (success) {
                    // Success with zero or fewer new items shows the no-more tip, success with n
                    // items shows the count, and failure shows the failed tip.
                    if (newCnt <= 0) {
                        tip = context.getString(R.string.news_tips_load_no_more);
                    } else {
                        tip = context.getString(R.string.news_tips_load_success, newCnt);
                    }
                } else {
                    tip = context.getString(R.string.news_tips_load_failed);
                }
                listView.finishRefresh(success, tip);
            }

            // The page listener is told even when no container exists.
            notifyLoadResult(success, result);
        }

        @Override
        public void onLoadFailed(boolean success, ChannelContract.ResultPage result) {
        }

        @Override
        public void onItemInserted(int index, NewsItem2 item) {
        }

        @Override
        public void onItemRemoved(int index, NewsItem2 item) {
        }
    };
    private final ConnectivityMonitor.ListenerNetworkChanged networkListener = new ConnectivityMonitor.ListenerNetworkChanged() {
        @Override
        public void onNetworkChanged(NetworkInfo newNetwork) {
            // Network changes queue a refresh only while the page is active and connected; the
            // queuing step coalesces bursts of changes into one run.
            if (isActive() && DeviceInfoUtils.isConnected(context)) {
                scheduleSilentRefresh();
            }
        }
    };

    /**
     * Always true, so every canRefresh gate here passes.
     */
    public boolean canRefresh() {
        return true;
    }

    public NewsPageController(Context context, ChannelContract channelContract) {
        this.channel = channelContract;
        // The cast selects the PageListener overload, which swaps null for an EmptyPageListener so
        // that pageListener is never null.
        setListener((NewsFlowPage.PageListener)null);

        this.context = context;
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void openLink(String url){
        openUrl(url, null);
    }

    private void openUrl(final String url, final String title) {
        // Null or empty URLs only show a short toast.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(NewsFlowManager.getContext(), "no url", Toast.LENGTH_SHORT).show();
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Leaving the page through a link drops any queued silent refresh.
                cancelPendingRefresh();

                BrowserController.OpenSource openSource = BrowserController.OpenSource.News;
                openSource.setData(title);
                EventDispatcher.post(new NavigationRequest(url, openSource, false));
            }
        };

        // A collapsed page expands first, and navigation runs through the container once it is
        // expanded; skipNextRefresh suppresses the refresh that the expansion would otherwise
        // start.
        if (!visible) {
            skipNextRefresh = true;
            setExpanded(true, runnable);
        } else {
            runnable.run();
        }
    }

    @Override
    public void setHighlighted(boolean highlighted) {
        this.autoLoadEnabled = highlighted;
    }

    @Override
    public void refresh(boolean force) {
        // A forced refresh starts the container's pull, but only when attached; otherwise
        // cancelLoading resets an idle feed model.
        if (force) {
            if (isAttached()) {
                listView.startPull();
            }
        } else {
            cancelLoading();
        }
    }

    @Override
    public void refresh() {
        if(canRefresh()){
            // A collapsed page is expanded with no follow-up action; an expanded one refreshes
            // through refreshAfterDelay.
            if(!visible){
                setExpanded(true, (Runnable)null);
            } else {
                refreshAfterDelay();
            }
        }

    }

    @Override
    public void autoRefresh() {

        if(this.canRefresh()&& DeviceInfoUtils.isConnected(this.context)) {
            // Forces a refresh only when the feed model is inactive or the cache has expired.
            // hasContent needs the feed controller, so prepareForShow must have run.
            if(!this.hasContent() || this.isCacheExpired(this.lastRefreshTime)) {
                this.refresh(true);
            }
        }
    }

    private void scheduleSilentRefresh(){
        // Calls made while a task is queued are ignored. The task runs 500 ms after it is queued
        // and clears the field afterwards, so a later call can queue again.
        if(pendingRefreshTask==null){
            pendingRefreshTask = new Runnable() {
                @Override
                public void run() {
                    refreshIfIdle();
                    pendingRefreshTask = null;
                }
            };
            ThreadUtils.postOnUiThreadDelayed(pendingRefreshTask, 500);
        }
    }
    private void cancelPendingRefresh() {
        if (pendingRefreshTask != null) {
            ThreadUtils.removeCallbacks(pendingRefreshTask);
            pendingRefreshTask = null;
        }
    }

    private FeedController getFeedModel(){
        return this.feedController.getController();
    }

    @Override
    public void setListener(ExpandablePanel.PanelListener listener1) {
        this.listener = listener1;
    }

    protected void updateState() {
        if (isActive()) {
            if (canRefresh() && DeviceInfoUtils.isConnected(context)) {
                // When content is active and fresh, or the Wi-Fi-only setting disallows auto-load,
                // only the timer restarts. Otherwise a silent refresh is queued, and the timer is
                // stopped if the page is expanded and already has cached items.
                if (getFeedModel().isActive() && (!isCacheExpired(lastRefreshTime) || !allowsAutoLoad())) {
                    startTimer();
                } else {
                    if (visible && hasCachedItems()) {
                        listView.hideTip();
                        stopTimer();
                    } else {
                        startTimer();
                    }
                    scheduleSilentRefresh();
                }
            } else {
                // When offline, only the timer runs, and its tasks check connectivity again when
                // they fire.
                startTimer();
            }

            notifyPageState();
            // For a DrarinoMeituChannel, a toast appears when the no-image setting is always on,
            // or is on for mobile traffic while the device is on a mobile network.
            if (channel instanceof DrarinoMeituChannel) {
                SettingsManager.SmartNoImageMode noImageMode = SettingsManager.getInstance().getSmartNoImageMode();
                if (noImageMode == SettingsManager.SmartNoImageMode.ALWAYS_NO_IMAGE ||
                        noImageMode == SettingsManager.SmartNoImageMode.NO_IMAGE_ON_MOBILE_TRAFFIC
                                && DeviceInfoUtils.isMobileNetwork(SystemUtil.getContext())) {
                    OpThemedToast.makeText(SystemUtil.getContext(), R.string.news_meitu_show_image_tip, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        } else {
            // An inactive page keeps neither a queued refresh nor a timer.
            cancelPendingRefresh();
            stopTimer();
        }
    }

    private boolean isCacheExpired(long lastRefreshTime) {
        // The 1000L factor keeps the product in long arithmetic; with cacheExpireSeconds of 600,
        // the cache is expired once more than 600000 ms have passed.
        return System.currentTimeMillis() - lastRefreshTime > OnlineConfiguration.getInstance().getConfig().newsRefresh.cacheExpireSeconds * 1000L;
    }

    private boolean isLoadMoreDue(long loadMoreTime) {
        // The same test against refreshIntervalSeconds, used to space out next-page loads.
        return System.currentTimeMillis() - loadMoreTime > OnlineConfiguration.getInstance().getConfig().newsRefresh.refreshIntervalSeconds * 1000L;
    }

    private boolean allowsAutoLoad() {
        // Auto-load is blocked only when the Wi-Fi-only setting is on, Wi-Fi is not connected and
        // the page is collapsed.
        return !SettingsManager.getInstance().isAutoRefreshWifiOnly() || DeviceInfoUtils.isWifiConnected(context) || visible;
    }

    @Override
    public void setLocked(boolean locked) {
        // Unlike setExpanded, this only switches the container's refreshing state and runs no
        // callback.
        this.visible = locked;
        if (isAttached()) {
            if (!visible) {
                listView.hideTip();
            }
            listView.setRefreshing(locked);
        }
    }

    @Override
    public void setExpanded(boolean expanded, Runnable onDone) {
        this.visible = expanded;
        if(isAttached()){
            if (!this.visible) {
                this.listView.hideTip();
            }
            // onDone is handed to the container's performOrQueue; when the page is detached, only
            // the flag changes and onDone is not run.
            this.listView.performOrQueue(expanded, onDone);
        }
    }


    @Override
    public View getView() {
        return this.listView;
    }

    @Override
    public void onPullChanged(boolean visible) {
        // The flag is updated before the panel listener is told, so the listener sees the new
        // state.
        this.visible = visible;
        if (!this.visible) {
            this.listView.hideTip();
        }

        if (this.listener != null) {
            this.listener.onExpandChanged(this, visible);
        }

        // On expansion, the feed model resumes, and a forced refresh runs when the page is active,
        // connected, expired and not suppressed; the suppression flag is consumed either way.
        if (this.visible) {
            this.getFeedModel().resume();
            if (!this.skipNextRefresh && this.isActive() && DeviceInfoUtils.isConnected(this.context) && this.isCacheExpired(this.lastRefreshTime)) {
                this.refresh(true);
            }

            this.skipNextRefresh = false;
        }

        // A NewsVisibilityEvent is posted for both expansion and collapse.
        EventDispatcher.post(new NewsVisibilityEvent(visible));
    }

    private void createViews(Context context) {
        listView = new NewsFlowContainer(context);
        // show() is called on the FeedView as soon as it is created; detachListeners calls hide()
        // before dropping it.
        feedController = createController();
        feedController.show();
        NewsFlowContainer.Builder builder = new NewsFlowContainer.Builder();
        // The header height is one dimension minus the tab height; the builder is fully filled
        // before bindHost receives it.
        builder.setHeaderHeight(this.context.getResources().getDimensionPixelOffset(R.dimen.drarino_favorite_container_height) -
                this.context.getResources().getDimensionPixelSize(R.dimen.newsflow_tab_height));
        builder.setRefreshHeight(this.context.getResources().getDimensionPixelOffset(R.dimen.news_go_to_newsmode_offset));
        builder.setStopOffset(this.context.getResources().getDimensionPixelOffset(R.dimen.news_flip_velocity));
        builder.setMaxOffset(this.context.getResources().getDimensionPixelSize(R.dimen.smart_page_shake_factor));

        listView.initHeader();
        // The host wraps the feed's RecyclerView and reports isEnabled as false.
        listView.bindHost(new AdapterHost(feedController.getRecyclerView()) {
            @Override
            public boolean isEnabled() {
                return false;
            }
        }, builder);
        listView.initTipView();
    }

    private FeedView createController() {
        return FeedViewFactory.createView(this.context, this.channel, this);
    }

    private void attachListeners() {
        this.listView.setRefreshing(this.visible);
        this.listView.setListener(this);
        this.listView.setScrollCallback(this);
        // detachListeners must unregister this same networkListener instance.
        ConnectivityMonitor.getInstance(this.context).addListener(this.networkListener);
    }

    /**
     * Nulls listView and feedController, so only a later prepareForShow makes the view-dependent
     * methods usable again.
     */
    private void detachListeners() {
        this.listView.setScrollCallback(null);
        this.listView.setListener(null);
        this.listView = null;
        this.feedController.hide();
        this.feedController = null;
        ConnectivityMonitor.getInstance(this.context).removeListener(this.networkListener);
    }

    @Override
    public void restoreState(Parcelable state) {
        // A null state is ignored and never clears one already stored; attached pages restore at
        // once, while detached ones wait for prepareForShow.
        if (state != null) {
            if (isAttached()) {
                this.feedController.restoreState(state);
            } else {
                savedState = state;
            }
        }
    }

    private boolean hasCachedItems() {
        // Reports true while detached, so detached callers take the has-content paths;
        // refreshAfterDelay, for instance, runs at once.
        if (isAttached()) {
            return feedController.hasContent();
        }
        return true;
    }

    private void setFeedLoadFlag(boolean loading) {
        // The feed's refreshing indicator changes only for an attached page whose feed has no
        // content.
        if (isAttached() && !hasCachedItems()) {
            feedController.setRefreshing(loading);
        }
    }

    @Override
    public Parcelable saveState() {
        // Any state stored for a later attach is dropped; a detached page returns null.
        savedState = null;
        return isAttached()? feedController.saveState() : null;
    }

    public void refreshAfterDelay() {
        // Expects the page to be expanded, as checked by Check.isTrue.
        Check.isTrue(visible);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                refresh(true);
            }
        };
        // An empty feed shows its loading indicator and refreshes 200 ms later; a feed with items
        // refreshes at once.
        if (!hasCachedItems()) {
            setFeedLoadFlag(true);
            ThreadUtils.postOnUiThreadDelayed(runnable, 200);
        } else {
            runnable.run();
        }
    }

    private void refreshIfIdle() {
        if (canRefresh() && DeviceInfoUtils.isConnected(context)) {
            // && binds tighter than ||, so this runs when the main activity is not paused and
            // either the model is inactive or the cache is expired with auto-load allowed.
            if (!SystemUtil.getMainActivity().isPaused() && (!getFeedModel().isActive() || isCacheExpired(lastRefreshTime) && allowsAutoLoad())) {
                // Expanded pages refresh only when they have items; collapsed pages reset an idle
                // feed model instead.
                if (visible) {
                    if (hasCachedItems()) {
                        refresh(true);
                    }
                } else {
                    cancelLoading();
                }
            }
        }
    }

    private void showNewContentTip() {
        final View v = LayoutInflater.from(this.context).inflate(R.layout.news_tips_newcontent, null);
        // Tapping the tip hides it and refreshes through refreshAfterDelay.
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v1) {
                NewsPageController.this.listView.hideTip();
                NewsPageController.this.refreshAfterDelay();
            }
        });

        this.listView.showTip(v);
    }

    private void startTimer() {
        // Stopping first keeps at most one Timer; each Timer owns its own background thread until
        // it is cancelled.
        stopTimer();

        this.refreshTimer = new Timer();
        TimerTask refreshTask = new TimerTask() {
            public void run() {
                // Timer tasks run off the UI thread, so the work is posted back and its conditions
                // are checked when it runs: expanded pages get the tip, collapsed ones preload.
                ThreadUtils.postOnUiThread(new Runnable() {
                    public void run() {
                        if (DeviceInfoUtils.isConnected(NewsPageController.this.context) && NewsPageController.this.isActive()
                                && NewsPageController.this.isAttached()) {
                            if (NewsPageController.this.visible) {
                                NewsPageController.this.showNewContentTip();
                            } else {
                                NewsPageController.this.preloadFeed();
                            }
                        }
                    }
                });
            }
        };
        long prd = OnlineConfiguration.getInstance().getConfig().newsRefresh.refreshIntervalSeconds * 1000L;
        // Example: a 300 s interval and a refresh 120 s ago give a first run after 180000 ms, then
        // one every 300000 ms; a negative delay runs at once.
        long delay = prd - (System.currentTimeMillis() - this.lastRefreshTime);
        // When auto-load is allowed and the cache has already expired, the first run waits a full
        // period instead.
        if (allowsAutoLoad() && isCacheExpired(this.lastRefreshTime)) {
            delay = prd;
        }
        this.refreshTimer.schedule(refreshTask, delay > 0 ? delay : 0, prd);
    }

    private void stopTimer() {
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }
    }

    private void preloadFeed() {
        // Collapsed, highlighted pages reset the feed model in the background.
        if (!this.visible && this.autoLoadEnabled) {
            this.feedController.getController().reset();
        }
    }

    private void maybeLoadNextPage(long lastRefreshTime, int newCount) {
        // Loads the next page only when the page is collapsed and highlighted, the last load
        // brought items, and more than the refresh interval has passed since lastRefreshTime.
        if (!this.visible && this.autoLoadEnabled && newCount > 0 && isLoadMoreDue(lastRefreshTime)) {
            this.getFeedModel().loadNext();
        }
    }

    @Override
    public void onPageHidden() {
        if (!hasCachedItems()) {
            setFeedLoadFlag(false);
        }
    }

    @Override
    public ChannelContract getChannel() {
        return this.channel;
    }

    @Override
    public void onStateRequested() {
        notifyPageState();
    }

    @Override
    public boolean hasContent() {
        // Needs the feed controller, so this is valid only while attached.
        return feedController.getController().isActive();
    }

    @Override
    public void loadContent() {
        // With items, forces a refresh; without items, only turns on the feed's loading indicator.
        if (hasCachedItems()) {
            refresh(true);
        } else {
            setFeedLoadFlag(true);
        }
    }

    @Override
    public void onRelease() {
        listView.hideTip();
        stopTimer();
    }

    @Override
    public void onReset() {
        cancelLoading();
    }

    @Override
    public void onRefreshDone() {
        // Restarting recomputes the first delay from lastRefreshTime.
        startTimer();
    }

    /**
     * Pull and release positions go to the panel listener unchanged, when one is set.
     */
    @Override
    public void onPull(int index, int offset, int state) {
        if (listener != null) {
            listener.onPageScrolled(this, index, offset, state);
        }
    }

    @Override
    public void onRelease(int index, int offset, int state) {
        if (listener != null) {
            listener.onPageSelected(this, index, offset, state);
        }
    }

    @Override
    public String getChannelName() {
        // The channel's URL serves as its name.
        return channel.getUrl();
    }

    private void cancelLoading() {
        // Resets the feed model only when attached and the model reports that it is not loading.
        if (isAttached() && !getFeedModel().isLoading()) {
            getFeedModel().reset();
        }
    }

    @Override
    public void setListener(NewsFlowPage.PageListener controller) {
        pageListener = controller==null?new NewsFlowPage.EmptyPageListener():controller;
    }

    @Override
    public void onItemClicked(NewsItem2 newsItem2) {
        // Album items post a KeyTimestamp with the channel id and item index. A NewsFlowItem opens
        // its content URL, titled by its title, and a NovelItem opens its image URL, titled by its
        // summary. Other items are ignored.
        if (newsItem2 instanceof DrarinoMeituAlbumItem) {
            EventDispatcher.post(new KeyTimestamp(getChannel().getId(), ((DrarinoMeituAlbumItem) newsItem2).getIndex()));
        } else if (newsItem2 instanceof NewsFlowItem) {
            NewsFlowItem item = (NewsFlowItem) newsItem2;
            openUrl(item.getContentUrl(), item.getTitle());
        } else if (newsItem2 instanceof NovelItem) {
            NovelItem item = (NovelItem) newsItem2;
            openUrl(item.getImageUrl(), item.getSummary());
        }
    }

    protected final void notifyLoadResult(boolean success, ChannelContract.ResultPage resultPage) {
        pageListener.onRefreshResult(this, success, resultPage);
    }

    protected final void notifyPageState() {
        pageListener.onLoadingChanged(this, isActive());
    }

    @Override
    public final void setActive(boolean active) {
        // Only real changes act, and updateState runs only when attached; prepareForShow applies
        // the current state later.
        if (this.active != active) {
            this.active = active;
            if (isAttached()) {
                updateState();
            }
        }
    }

    @Override
    public final void prepareForShow() {
        // attached is set only at the end, so isAttached checks made while this runs see false;
        // updateState, for instance, treats the feed as having cached items.
        if (!attached) {
            createViews(context);
            attachListeners();

            listView.setRefreshing(visible);

            // The feed listener is registered before the timer starts; release removes it before
            // the feed controller is dropped.
            getFeedModel().addListener(feedListener);
            if (feedController.getController().getLastUpdateTime() >= 0) {
                lastRefreshTime = feedController.getController().getLastUpdateTime();
                if (isActive()) {
                    startTimer();
                }
            }

            pageListener.onPageLoaded(this);

            if (isActive()) {
                updateState();
            }
            if (savedState != null) {
                // The stored state is applied but kept until the next saveState or release.
                feedController.restoreState(savedState);
            }
            attached = true;
        }
    }

    @Override
    public final void release() {
        if (attached) {
            // Order matters: the feed listener must be removed through getFeedModel before
            // detachListeners nulls the feed controller.
            cancelPendingRefresh();
            stopTimer();

            getFeedModel().removeListener(feedListener);
            detachListeners();

            savedState = null;

            attached = false;
        }
    }

    protected final boolean isAttached() {
        return attached;
    }

    public final boolean isActive() {
        return active;
    }
}
