/*
 * Hosts a ViewPager with one page per channel from ChannelManager and tracks a news-mode flag that
 * decides whether expandable pages are locked and whether the pager is hidden. attach() builds the
 * adapter, wires page, tab and event listeners, and starts out of news mode; detach() undoes this,
 * and most other methods read the adapter, so they assume attach() ran first. Channel-list events
 * rebuild the page list, reusing pages by channel id and releasing dropped ones. Panel expansion
 * callbacks drive news mode and swipe progress, while page loading callbacks show or hide a
 * no-network bottom tip.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;

import com.opera.android.EventDispatcher;
import com.opera.android.onlineconfig.OnlineConfiguration;
import com.opera.android.utilities.Check;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;
import com.opera.newsflow.NewsFlowManager;
import com.opera.newsflow.channel.impl.DrarinoMeituChannel;
import com.opera.newsflow.channelmanager.ChannelManager;
import com.opera.newsflow.custom_views.SlidingTabLayout;
import com.tencent.mtt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新闻版块页面管理器
 * */
public class NewsFlowPager extends NewsViewPager {

    /**
     * Every supported channel type maps to the same NewsPageController; any other type gives null,
     * and callers add the result to the page list as is.
     */
    public static NewsFlowPage createPage(Context context, ChannelContract channel) {
        if (!(channel instanceof NewsFlowChannel || channel instanceof DrarinoMeituChannel
                || channel instanceof NewsChannel || channel instanceof Novel17kChannel)) {
            return null;
        }
        return new NewsPageController(context, channel);
    }

    public interface PagerListener {
        void onNewsModeChanged(boolean newsMode);
        void onSwipeProgress(int offset, float progress);
        void onDisplayChanged(boolean isCurrentNewsFlowPager);
        SlidingTabLayout getTabLayout();
    }

    /**
     * Mirrors whether the current expandable page is expanded; onExpandChanged, resetPages,
     * restorePage and selectChannel set it, and it is saved in instance state.
     */
    private boolean newsMode;
    /**
     * Set while a panel reports swipe progress and cleared when the expansion state settles in
     * onExpandChanged.
     */
    private boolean dragging;
    private TabPagerAdapter2 adapter;
    private PagerListener pagerListener;
    /**
     * Non-null exactly while this pager's tip is on screen; showNoNetworkTip uses it to avoid
     * stacking duplicate tips.
     */
    private BottomTipManager.BottomTip noNetworkTip;

    public NewsFlowPager(Context context) {
        super(context);
    }

    /**
     * The tip sits above the bottom navigation bar, using its portrait height as the offset. Its
     * refresh button first hides the tip. It then refreshes the current page at click time; an
     * expandable page is expanded first, and the refresh runs in the completion callback so it
     * happens after the expansion.
     */
    private void showNoNetworkTip() {
        if (noNetworkTip != null) return;

        View view = LayoutInflater.from(SystemUtil.getMainActivity())
                .inflate(R.layout.news_tips_no_network, null);

        int bottomTabHeight = SystemUtil.getAppContext().getResources()
                .getDimensionPixelSize(R.dimen.bottom_navigation_bar_height_portrait);
        noNetworkTip = new BottomTipManager.BottomTip(BottomTipManager.TipType.FLOW, view, bottomTabHeight);

        view.findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideNoNetworkTip();
                final NewsFlowPage page = adapter.getItem(getCurrentItem());
                if (page instanceof ExpandablePanel) {
                    ((ExpandablePanel)page).setExpanded(true, new Runnable() {
                        @Override
                        public void run() {
                            page.refresh(true);
                        }
                    });
                } else {
                    page.refresh(true);
                }
            }
        });
        BottomTipManager.show(noNetworkTip);
    }

    /**
     * Clearing the field lets the next showNoNetworkTip build a fresh tip.
     */
    private void hideNoNetworkTip() {
        if (noNetworkTip != null) {
            BottomTipManager.dismiss(noNetworkTip);
            noNetworkTip = null;
        }
    }

    /**
     * The tab layout's reselect events are routed to this pager. If the listener is set before
     * attach(), attach() also binds the tab layout to this pager.
     */
    public void setPagerListener(PagerListener pagerListener) {
        this.pagerListener = pagerListener;
        if (pagerListener != null) {
            pagerListener.getTabLayout().setOnTabSelectedListener(tabSelectedListener);
        }
    }

    /**
     * Compares by identity, so only the exact page object at the current position matches.
     */
    private boolean isCurrentPage(NewsFlowPage page) {
        int position = getCurrentItem();
        return (position >= 0) && (adapter.getItem(position) == page);
    }

    public NewsFlowPage getCurrentPage() {
        int position = getCurrentItem();
        return (position < 0) ? null : adapter.getItem(position);
    }

    /**
     * Repeated calls do nothing while an adapter exists. The adapter is filled before
     * addPageListeners, because that method iterates the adapter's items. resetPages(false) then
     * loads page 0 and leaves news mode off.
     */
    public void attach() {
        if (adapter != null) return; // already attached

        adapter = new TabPagerAdapter2(getContext(), this);
        setAdapter(adapter);
        adapter.setItems(buildPageList());

        addOnPageChangeListener(pageChangeListener);
        if (pagerListener != null) {
            pagerListener.getTabLayout().setViewPager(this);
        }

        // The adapter keeps this runnable; when run, it marks the page at the current position
        // active and all others inactive.
        adapter.setPendingAction(new Runnable() {
            @Override
            public void run() {
                setActivePage(getCurrentItem());
            }
        });

        addPageListeners();

        resetPages(false);

        EventDispatcher.register(eventHandler);
    }

    /**
     * Listeners are removed while the adapter is still set, since removePageListeners reads its
     * items. Afterwards the adapter is null, and methods that read it without a check must not be
     * called.
     */
    public void detach() {
        if (adapter == null) return; // not attached

        hideNoNetworkTip();
        removePageListeners();
        EventDispatcher.unregister(eventHandler);
        setAdapter(null);
        adapter = null;
        removeOnPageChangeListener(pageChangeListener);
    }

    /**
     * Passing position 0 with panelExpanded true makes updatePageMode relock every panel, page 0
     * included. newsMode is stored and broadcast only after the pages are updated.
     */
    private void resetPages(boolean withNewsFlow) {
        adapter.getItem(0).loadContent();
        setActivePage(0);
        updatePageMode(withNewsFlow, 0, true);
        newsMode = withNewsFlow;
        if (pagerListener != null) {
            pagerListener.onNewsModeChanged(newsMode);
        }
    }

    /**
     * Saved page state is applied only in news mode; outside news mode, or when no state was
     * saved, the page loads fresh content instead.
     */
    private void restorePage(boolean withNewsFlow, int position, Parcelable state) {
        NewsFlowPage page = adapter.getItem(position);
        if (state == null || !withNewsFlow) {
            page.loadContent();
        } else {
            page.restoreState(state);
        }
        setActivePage(position);
        updatePageMode(withNewsFlow, position, true);
        newsMode = withNewsFlow;
        if (pagerListener != null) {
            pagerListener.onNewsModeChanged(newsMode);
        }
    }

    /**
     * Pages follow ChannelManager order, so adapter index i corresponds to channel i.
     */
    private List<NewsFlowPage> buildPageList() {
        List<NewsFlowPage> result = new ArrayList<>();
        ChannelManager manager = ChannelManager.getInstance();
        for (int i = 0; i < manager.getChannelCount(); i++) {
            ChannelContract channel = manager.getChannelAt(i);
            result.add(createPage(getContext(), channel));
        }
        return result;
    }

    /**
     * Page state is added under "news_flow_state" only when in news mode and attached; otherwise
     * the Bundle holds just the base state and the flag.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("base", super.onSaveInstanceState());
        state.putBoolean("news_mode", newsMode);
        if (newsMode && adapter != null) {
            NewsFlowPage page = adapter.getItem(getCurrentItem());
            state.putParcelable("news_flow_state", page.saveState());
        }
        return state;
    }

    /**
     * Any non-Bundle input, including null, is reported through Check.fail and handed to the
     * superclass unchanged. The base state is restored first so getCurrentItem already reflects
     * the restored position when restorePage picks the page. restorePage reads the adapter, so
     * attach() must have run.
     */
    @Override
    public void onRestoreInstanceState(Parcelable p) {
        if (p == null || !(p instanceof Bundle)) {
            Check.fail();
            super.onRestoreInstanceState(p);
            return;
        }

        Bundle state = (Bundle) p;
        if (state.containsKey("base")) {
            super.onRestoreInstanceState(state.getParcelable("base"));
        }

        boolean withNewsFlow = state.getBoolean("news_mode", false);
        int position = getCurrentItem();
        restorePage(withNewsFlow, position, state.getParcelable("news_flow_state"));
    }

    /**
     * Delegates with expanded false and updateExpand true, which collapses the current expandable
     * page; other page types are left alone.
     */
    public void refresh() {
        updateCurrentPage(false, true);
    }

    /**
     * "tuijian" or an empty id just refreshes the current page. An id already in the channel list
     * scrolls there and refreshes. An id with a known config but no page is added through
     * ChannelManager.updateChannels with newsMode forced on. Any other id only refreshes.
     */
    public void selectChannel(String channelId) {
        if ("tuijian".equals(channelId) || TextUtils.isEmpty(channelId)) {
            refreshCurrentPage();
            return;
        }
        ChannelManager channelManager = ChannelManager.getInstance();
        List<ChannelContract> channelList = channelManager.getChannels();
        for (int i = 0, size = channelList.size(); i < size; i++) {
            if (channelList.get(i).getId().equals(channelId)) {
                setCurrentItem(i, true);
                refreshCurrentPage();
                return;
            }
        }
        // Channel configs not yet shown are looked up by id; a missing entry falls through to a
        // plain refresh.
        ChannelConfig config = (ChannelConfig) channelManager.getChannelConfigs().get(channelId);
        if (config != null) {
            int insertIndex = channelList.size();
            List<ChannelConfig> channelConfigList = new ArrayList<>(channelList.size() + 1);
            for (ChannelContract channel : channelList) {
                channelConfigList.add(channel.getConfig());
            }
            // "meitu" goes in at the configured news channel position, clamped to the list end.
            // For example, with 6 channels and position 2 it lands at index 2, and with position 9
            // at index 6. Other channels keep insertIndex equal to the old size, which is where
            // the append puts them.
            if ("meitu".equals(channelId)) {
                int newsIndex = OnlineConfiguration.getInstance().getConfig().newsChannel.position;
                insertIndex = Math.min(newsIndex, insertIndex);
                channelConfigList.add(insertIndex, config);
            } else {
                // 其他频道添加至末尾
                channelConfigList.add(config);
            }
            newsMode = true;
            channelManager.updateChannels(channelConfigList, insertIndex);
        } else {
            refreshCurrentPage();
        }
    }

    /**
     * In news mode the current page reloads its content; otherwise the current expandable page is
     * expanded through updateCurrentPage(true, true).
     */
    public void refreshCurrentPage() {
        if (newsMode) {
            NewsFlowPage page = adapter.getItem(getCurrentItem());
            if (!isNewsMode()) return;
            page.loadContent();
        } else {
            updateCurrentPage(true, true);
        }
    }

    /**
     * Change the expand/collapse state of the current page.
     *
     * @param expanded new state for the page
     * @param updateExpand true to expand/collapse the page, false to set its lock state instead
     */
    public void updateCurrentPage(boolean expanded, boolean updateExpand) {
        // Nothing happens while detached or with no current item, and non-expandable pages ignore
        // both kinds of update.
        if (adapter == null) return;
        if (getCurrentItem() < 0) return;
        NewsFlowPage page = adapter.getItem(getCurrentItem());
        if (page instanceof ExpandablePanel) {
            if (updateExpand) {
                ((ExpandablePanel) page).setExpanded(expanded, null);
            } else {
                ((ExpandablePanel) page).setLocked(expanded);
            }
        }
    }

    /**
     * In news mode the page loads content and then refreshes with content preserved; otherwise it
     * only refreshes with preserveContent false.
     */
    public void reloadCurrentPage() {
        NewsFlowPage page = adapter.getItem(getCurrentItem());
        if (isNewsMode()) {
            page.loadContent();
            page.refresh(true);
        } else {
            page.refresh(false);
        }
    }

    /**
     * Every page reports load state to pageStateListener, and expandable pages also report
     * expansion to channelListener. Calls are paired with removePageListeners around each adapter
     * item swap, so replaced pages stop calling back.
     */
    private void addPageListeners() {
        List<NewsFlowPage> pages = adapter.getItems();
        for (int i = 0; i < pages.size(); i++) {
            NewsFlowPage page = pages.get(i);
            page.setListener(pageStateListener);
            if (page instanceof ExpandablePanel) {
                ((ExpandablePanel) page).setListener(channelListener);
            }
        }
    }

    private void removePageListeners() {
        List<NewsFlowPage> pages = adapter.getItems();
        for (int i = 0; i < pages.size(); i++) {
            NewsFlowPage page = pages.get(i);
            page.setListener((NewsFlowPage.PageListener)null);
            if (page instanceof ExpandablePanel) {
                ((ExpandablePanel)page).setListener(null);
            }
        }
    }

    /**
     * At most one page is active afterwards; a position outside the list leaves every page
     * inactive.
     */
    private void setActivePage(int position) {
        List<NewsFlowPage> pages = adapter.getItems();
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).setActive(i == position);
        }
    }

    private void applyPageMode(boolean newsMode, boolean panelExpanded) {
        updatePageMode(newsMode, getCurrentItem(), panelExpanded);
    }

    /**
     * Expandable panels are locked when newsMode is true and unlocked otherwise. The panel at
     * position is skipped unless panelExpanded is true, so onExpandChanged (which passes false)
     * leaves the panel that just changed alone. Leaving news mode also loads page 0, and the pager
     * is hidden whenever newsMode is false.
     */
    private void updatePageMode(boolean newsMode, int position, boolean panelExpanded) {
        List<NewsFlowPage> pages = adapter.getItems();
        for (int i = 0; i < pages.size(); i++) {
            NewsFlowPage page = pages.get(i);
            if (page instanceof ExpandablePanel && (i != position || panelExpanded)) {
                ExpandablePanel panel = (ExpandablePanel) page;
                panel.setListener(null); // ignore these changes
                panel.setLocked(newsMode);
                panel.setListener(channelListener);
            }
        }
        if (!newsMode) {
            // load start page content
            adapter.getItem(0).loadContent();
        }
        setHidden(!newsMode);
    }

    //<editor-fold desc="Events">

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageSelected(int position) {
            setActivePage(position);
        }

        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Registered with EventDispatcher in attach() and unregistered in detach().
     */
    private final EventHandler eventHandler = new EventHandler();

    class EventHandler {

        private EventHandler() {
        }

        /**
         * A group with null channels only selects a page: it scrolls to groupId when that index is
         * within the adapter and rebinds the tabs. Otherwise the page list is rebuilt, reusing
         * existing pages by channel id and creating pages only for new channels.
         */
        @Subscribe
        public void onChannelListChanged(ChannelGroup group) {
            if (group.channels == null) {
                if (group.groupId >= 0 && group.groupId < adapter.getCount()) {
                    setCurrentItem(group.groupId, true);
                    if (pagerListener != null) {
                        pagerListener.getTabLayout().setViewPager(NewsFlowPager.this);
                    }
                }
                return;
            }

            // Rebuild list of news pages.
            List<NewsFlowPage> oldList = adapter.getItems();
            // The current index must be valid in the old list, since the previous active page is
            // needed to decide whether the first page needs preparing.
            NewsFlowPage oldActivePage = oldList.get(getCurrentItem());

            Map<String, NewsFlowPage> existing = new HashMap<>(oldList.size());
            for (NewsFlowPage p : oldList) {
                existing.put(p.getChannel().getId(), p);
            }

            List<NewsFlowPage> newList = new ArrayList<>(group.channels.size());
            int newActiveIndex = 0;
            // Starts true and is cleared only if the old active page survives into the new list.
            // For example, with the old active channel "b" and new channels [a,b,c], it is cleared
            // and the active index becomes 1.
            boolean didPrepareFirst = true;
            for (int i = 0; i < group.channels.size(); i++) {
                ChannelContract channel = group.channels.get(i);
                NewsFlowPage page;
                if (existing.containsKey(channel.getId())) {
                    page = existing.get(channel.getId());
                    if (page == oldActivePage) {
                        didPrepareFirst = false;
                        newActiveIndex = i;
                    }
                    // Removing matched entries leaves the map holding only pages whose channels
                    // were dropped; those are released below.
                    existing.remove(channel.getId());
                } else {
                    page = createPage(getContext(), channel);
                }
                newList.add(page);
            }

            // An explicit groupId overrides the tracked index. If the channel there is a different
            // object from the old active page's channel, the first page is prepared again; in the
            // example above, groupId 0 points at "a", so it would be.
            if (group.groupId >= 0) {
                newActiveIndex = group.groupId;
                if (group.channels.get(group.groupId) != oldActivePage.getChannel()) {
                    didPrepareFirst = true;
                }
            }

            // If the active page changes, prepare the first page.
            if (didPrepareFirst) {
                // The first page is prepared whatever the new active index is.
                newList.get(0).prepareForShow();
            }

            // Listeners come off the old pages before the swap and go onto the new list after it,
            // so reused pages end with exactly one registration.
            removePageListeners();
            adapter.setItems(newList);
            addPageListeners();

            // Scroll to active page.
            setCurrentItem(newActiveIndex, true);
            if (pagerListener != null) {
                pagerListener.getTabLayout().setViewPager(NewsFlowPager.this);
            }

            // Dropped pages are released only after the adapter no longer holds them.
            for (NewsFlowPage p : existing.values()) {
                p.release();
            }

            // panelExpanded true reapplies the lock state to every panel, including the newly
            // active one.
            applyPageMode(newsMode, true);
        }

        @Subscribe
        public void onTabEvent(TabActiveEvent event) {
            // The tip is hidden only when a tab becomes active with a URL that is not the start
            // page; null tabs and deactivations are ignored.
            if (event.tab == null) return;
            if (!event.active) return;
            if (UrlUtils.isStartpageUrl(event.tab.getUrl())) return;
            hideNoNetworkTip();
        }
    }

    //</editor-fold>

    //<editor-fold desc="interface PagerListener">

    private final SlidingTabLayout.OnTabSelectedListener tabSelectedListener
            = new SlidingTabLayout.OnTabSelectedListener() {
        // Reselecting a tab tells that page it is being hidden; pages missing from the adapter are
        // skipped.
        @Override
        public void onTabReselected(int position) {
            NewsFlowPage page = adapter.getItem(position);
            if (page != null) page.onPageHidden();
        }
    };

    /**
     * Only callbacks from the current page count. Expanding enters news mode and collapsing leaves
     * it; updatePageMode gets panelExpanded false, so the panel that changed is not relocked.
     * Collapsing while away from page 0 jumps back to page 0 without animation.
     */
    private ExpandablePanel.PanelListener channelListener = new ExpandablePanel.PanelListener() {
        @Override
        public void onExpandChanged(ExpandablePanel panel, boolean newValue) {
            if (!isCurrentPage((NewsFlowPage)panel)) return;
            newsMode = newValue;
            dragging = false;
            if (pagerListener != null) {
                pagerListener.onNewsModeChanged(newsMode);
            }
            updatePageMode(newsMode, getCurrentItem(), false);
            boolean needReset = !newValue && getCurrentItem() != 0;
            if (needReset) {
                setCurrentItem(0, false);
            }
        }

        @Override
        public void onPageScrolled(ExpandablePanel panel, int offsetX, int startX, int endX) {
            if (!isCurrentPage((NewsFlowPage)panel)) return;
            if (offsetX == startX || offsetX == endX) return;
            if (pagerListener != null) {
                dragging = true;
                pagerListener.onSwipeProgress(offsetX, 1.0f * (startX - offsetX) / (startX - endX));
            }
        }

        @Override
        public void onPageSelected(ExpandablePanel panel, int offsetX, int startX, int endX) {
            if (!isHidden()) {
                setHidden(true);
            }
            if (!isCurrentPage((NewsFlowPage)panel)) return;
            if (pagerListener != null) {
                dragging = true;
                pagerListener.onSwipeProgress(offsetX, 1.0f * (endX - offsetX) / (endX - startX));
            }
        }
    };

    //</editor-fold>

    //<editor-fold desc="interface NewsFlowPage.PageListener">

    private NewsFlowPage.EmptyPageListener pageStateListener 
            = new NewsFlowPage.EmptyPageListener() {
        // The tip is shown when any page starts loading while offline and the current page, not
        // necessarily the reporting one, has no content. Every other loading change hides it.
        @Override
        public void onLoadingChanged(NewsFlowPage page, boolean loading) {
            if (loading && !DeviceInfoUtils.isConnected(getContext())
                    && !adapter.getItem(getCurrentItem()).hasContent()) {
                showNoNetworkTip();
            } else {
                hideNoNetworkTip();
            }
        }

        @Override
        public void onRefreshResult(NewsFlowPage page,
                                    boolean hasUpdates,
                                    ChannelContract.ResultPage result) {
            // Results from non-current pages are ignored. Updates hide the tip. No updates while
            // offline with no cached items for the channel shows it; any other case leaves the tip
            // as it is.
            if (!isCurrentPage(page)) return;
            Context context = NewsFlowManager.getContext();

            if (hasUpdates) {
                hideNoNetworkTip();
            } else if (!DeviceInfoUtils.isConnected(context)
                    && !ChannelProvider.getChannelInstance().hasItems(page.getChannel().getId())) {
                showNoNetworkTip();
            }
        }
    };

    //</editor-fold>

    //<editor-fold desc="Save/Restore State">

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Only this view's own state is saved, under its id, without calling the superclass
        // dispatch, so child views' state is not saved along this path. A view without an id saves
        // nothing.
        if (getId() == NO_ID) {
            return;
        }
        Parcelable state = onSaveInstanceState();
        if (state != null) {
            container.put(getId(), state);
        }
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // Mirrors the save: without an id, or with nothing stored under it, no restore happens.
        if (getId() == NO_ID) {
            return;
        }
        Parcelable state = container.get(getId());
        if (state != null) {
            onRestoreInstanceState(state);
        }
    }
    //</editor-fold>

    public void notifyDisplayChanged(boolean isCurrentNewsFlowPager) {
        // Does nothing until a PagerListener is set.
        if (pagerListener != null) {
            pagerListener.onDisplayChanged(isCurrentNewsFlowPager);
        }
    }

    public void onResume() {
    }

    public boolean isNewsMode() {
        return newsMode;
    }

    public boolean isDragging() {
        return dragging;
    }

    public void reportPageViews() {
        reportAllPages();
    }

    /**
     * Saves each page's channel to the channel cache, keyed by channel id.
     */
    private void reportAllPages() {
        // Requires an attached adapter. Each page's channel id is passed to saveChannel in adapter
        // order, so ids shared by several pages are saved more than once.
        for (int i = 0; i < adapter.getCount(); i++) {
            NewsFlowPage page =  adapter.getItem(i);
            ChannelProvider.getChannelInstance().saveChannel(page.getChannel().getId());
        }
    }
}
