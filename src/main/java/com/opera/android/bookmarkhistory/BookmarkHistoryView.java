/*
 * Hosts the bookmark and history screen: a swipeable pager of PagerPage tabs with an indicator
 * row, a title bar whose buttons switch between normal and multi-select modes, a search overlay
 * with suggestions, and a sync status spinner. onFinishInflate wires all child views once. After
 * that, bus events (delivered only while attached) and sync callbacks drive select mode, the
 * selection title, page switching, the page context menu and the spinner. Clicks and key-ups are
 * handled here first and then passed to the current page. Opening search always leaves select mode
 * and closes the page's context menu.
 */
package com.opera.android.bookmarkhistory;

import android.support.v4.view.ViewPager;
import com.opera.android.search.Location;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.Dimmer;
import com.opera.android.EventDispatcher;
import com.opera.android.R;
import com.opera.android.custom_views.ScrollableViewPager;
import com.opera.android.custom_views.SlidelinePageIndicator;
import com.opera.android.custom_views.Spinner;
import com.opera.android.nightmode.NightModeFrameLayout;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.BackEvent;
import unnamed.BookmarkSuggestionAdapter;
import unnamed.BrowserController;
import unnamed.ContextMenuEvent;
import unnamed.IndexedFlag;
import unnamed.LifecycleEvent;
import unnamed.LinkSyncManager;
import unnamed.NavigationRequest;
import unnamed.PagerPage;
import unnamed.SearchEngineManager;
import unnamed.SearchEngineProvider;
import unnamed.Subscribe;
import com.opera.android.autocomplete.Suggestion;
import unnamed.SyncLoginRequestEvent;
import unnamed.SyncObserver;
import unnamed.ChangeWriter;
import unnamed.TabPagerAdapter;
import unnamed.TabSelectedEvent;
import unnamed.ToggleState;
import com.opera.android.OpThemedToast;
import unnamed.UserManager;
import unnamed.EventLogger;

public class BookmarkHistoryView extends NightModeFrameLayout
        implements ViewPager.OnPageChangeListener, View.OnClickListener, SearchBar.SearchBarListener {

    /**
     * Drives only the sync spinner icon; START also stops the sync button from requesting a second
     * sync.
     */
    enum SyncState {
        BOOKMARK_SYNC_STATE_NONE,
        BOOKMARK_SYNC_STATE_START,
        BOOKMARK_SYNC_STATE_SUCCESS,
        BOOKMARK_SYNC_STATE_FAILED
    }

    private ViewGroup container;

    private ScrollableViewPager viewPager;
    private SlidelinePageIndicator pageIndicator;
    private TextView titleView;
    private TextView selectAllButton;
    private ImageView contextMenuButton;
    private View searchButton;
    private View searchView;
    private SearchBar searchBar;
    private BookmarkSuggestionAdapter suggestionAdapter;
    private Dimmer dimmer;

    private SyncListener syncListener = new SyncListener();
    /**
     * Seeded in onFinishInflate from LinkSyncManager.isSyncing, then updated by SyncListener and
     * by the offline branch of onSyncButtonClick.
     */
    private SyncState syncState = SyncState.BOOKMARK_SYNC_STATE_NONE;

    /**
     * Registered on EventDispatcher only between onAttachedToWindow and onDetachedFromWindow, so
     * bus events reach this view only while it is attached.
     */
    private final EventHandler eventHandler = new EventHandler();

    /**
     * setupIndicators fills this in adapter order, so index i belongs to pager position i;
     * updateIndicatorSelection relies on that.
     */
    private final List<View> indicatorViews = new ArrayList<>();

    public BookmarkHistoryView(Context context) {
        super(context);
    }

    public BookmarkHistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs on the app's DESTROY lifecycle event: each page in the adapter gets onDestroy, then
     * viewPager is cleared so a second DESTROY skips the loop.
     */
    private void destroyPages() {
        if (viewPager != null) {
            int count = viewPager.getAdapter().getCount();
            for (int i = 0; i < count; i++)
                getPage(i).onDestroy();
            viewPager = null;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        container = (ViewGroup) findViewById(R.id.container);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the XML root's layout params are dropped and
        // container.addView supplies default ones.
        View viewpagerContainer = inflater.inflate(R.layout.indicator_fragment_content, null, false);
        container.addView(viewpagerContainer);
        viewPager = (ScrollableViewPager) viewpagerContainer.findViewById(R.id.indicate_view_pager);
        TabPagerAdapter adapter = new TabPagerAdapter(getContext());
        viewPager.setAdapter(adapter);
        // 这里进行事件转发，需要有两个监听者，一个是本视图，一个是 Indicator
        PageChangeDispatcher dispatcher = new PageChangeDispatcher();
        viewPager.setOnPageChangeListener(dispatcher);
        // Reads pages from the adapter, so it must run after setAdapter.
        setupIndicators();
        pageIndicator = (SlidelinePageIndicator) viewpagerContainer.findViewById(R.id.page_indicator);
        pageIndicator.setSelected(true);
        pageIndicator.setViewPager(viewPager);
        // Listener order is call order: on every page change, this view's onPageSelected runs
        // before the indicator's.
        dispatcher.addListener(this);
        dispatcher.addListener(pageIndicator);
        titleView = (TextView) findViewById(R.id.title);
        selectAllButton = (TextView) findViewById(R.id.select_all_button);
        selectAllButton.setOnClickListener(this);
        contextMenuButton = (ImageView) findViewById(R.id.context_menu_button);
        contextMenuButton.setOnClickListener(this);
        searchButton = findViewById(R.id.search_button);
        searchButton.setOnClickListener(this);
        searchView = findViewById(R.id.bookmarkhistory_search_view);
        searchView.setVisibility(View.GONE);
        searchBar = (SearchBar) findViewById(R.id.search_bar);
        dimmer = (Dimmer) findViewById(R.id.search_view_dimmer);
        ListView listView = (ListView) findViewById(R.id.search_suggestions_list_view);
        // Two click paths: onSuggestionGo only closes the overlay, while onSuggestionClick first
        // navigates to the suggestion, then closes the overlay and posts a BackEvent.
        suggestionAdapter = new BookmarkSuggestionAdapter(
                new Suggestion.SuggestionClickListener() {
                    @Override
                    public void onSuggestionGo(Suggestion suggestion) {
                        setSearchVisible(false);
                    }

                    @Override
                    public void onSuggestionClick(Suggestion suggestion) {
                        openSuggestion(suggestion);
                        setSearchVisible(false);
                        EventDispatcher.post(new BackEvent());
                    }
                }, createSuggestionProvider());
        listView.setAdapter(suggestionAdapter);
        // Any scroll-state change hides the search bar's keyboard; onScroll itself does nothing.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                searchBar.hideKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.sync_button).setOnClickListener(this);
        // Picks up a sync that was already running before inflation, so the spinner shows it at
        // once.
        boolean isSyncing = LinkSyncManager.getInstance().isSyncing();
        updateSyncState(isSyncing ? SyncState.BOOKMARK_SYNC_STATE_START : SyncState.BOOKMARK_SYNC_STATE_NONE);
        // Runs last because setSelectMode touches viewPager, the indicator views and every
        // title-bar button, so all of them must already be looked up. It sets the normal-mode
        // button layout.
        setSelectMode(false);
    }

    private void updateSyncState(SyncState state) {
        syncState = state;
        // -1 means no icon: resource ids are positive, so the > 0 test below turns it into a null
        // drawable.
        int syncStateIcon = -1;
        switch (state) {
            case BOOKMARK_SYNC_STATE_NONE: {
                syncStateIcon = -1;
            }
            break;
            case BOOKMARK_SYNC_STATE_START: {
                syncStateIcon = R.drawable.sync_syncing;
            }
            break;
            case BOOKMARK_SYNC_STATE_SUCCESS: {
                syncStateIcon = R.drawable.sync_synced;
            }
            break;
            case BOOKMARK_SYNC_STATE_FAILED: {
                syncStateIcon = R.drawable.sync_failed;
            }
            break;
        }
        Spinner spinner = (Spinner) findViewById(R.id.sync_state);
        spinner.setDrawable(syncStateIcon > 0 ? getResources().getDrawable(syncStateIcon) : null);
        // Only the syncing state spins; success and failure show a still icon.
        spinner.setRotating(syncStateIcon == R.drawable.sync_syncing);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_button:
                setSearchVisible(true);
                break;
            case R.id.sync_button:
                onSyncButtonClick();
                break;
        }
        // After the cases above, every click reaches the current page, including back, select-all
        // and the context-menu button, so the page decides what those buttons do.
        getPage(viewPager.getCurrentItem()).onClick(v);
    }

    /**
     * Not logged in: posts a login request. Logged in and online: starts a sync and logs the UI
     * event, unless the state is already START. Offline: shows a toast and resets the spinner to
     * no icon.
     */
    private void onSyncButtonClick() {
        if (!UserManager.getInstance().isLoggedIn()) {
            EventDispatcher.post(new SyncLoginRequestEvent());
        } else {
            if (DeviceInfoUtils.isConnected(getContext())) {
                if (syncState != SyncState.BOOKMARK_SYNC_STATE_START) {
                    LinkSyncManager.getInstance().requestSync();
                    EventLogger.logScoped(EventLogger.Scope.UI, true, EventLogger.EventName.SYNC_IN_BOOKMARK.getString());
                }
            } else {
                OpThemedToast.makeText(SystemUtil.getContext(), R.string.drarino_sync_network_not_available, Toast.LENGTH_SHORT).show();
                updateSyncState(SyncState.BOOKMARK_SYNC_STATE_NONE);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the indicator highlight in step with swipes as well as with indicator taps.
        updateIndicatorSelection(position);
        // 相关页面按钮显示
        searchButton.setVisibility(position == 2 ? GONE : VISIBLE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventDispatcher.register(eventHandler);
        LinkSyncManager.getInstance().addHandler(syncListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventDispatcher.unregister(eventHandler);
        LinkSyncManager.getInstance().removeHandlerObj(syncListener);
    }

    /**
     * Creates one indicator per adapter page, each with zero width and weight 1, so the row splits
     * its width equally. Clicking an indicator calls that page's own onClick. Only index 0 starts
     * selected, matching the pager's initial item.
     */
    private void setupIndicators() {
        LinearLayout row = (LinearLayout) findViewById(R.id.indicator_icons);
        TabPagerAdapter adapter = (TabPagerAdapter) viewPager.getAdapter();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            PagerPage page = adapter.getPage(i);
            View indicator = page.createIndicatorView(i);
            indicator.setOnClickListener(page);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            params.gravity = Gravity.CENTER;
            if (i == 0) {
                indicator.setSelected(true);
            }
            row.addView(indicator, params);
            indicatorViews.add(indicator);
        }
    }

    /**
     * Works on the current page's menu view. The first time a page returns its menu it has no
     * parent, so it is added to container; later calls only animate it. A null menu means the page
     * has none, and nothing happens.
     */
    private void setPageContextMenuVisible(boolean visible) {
        View menu = getPage(viewPager.getCurrentItem()).getPageContextMenu();
        if (menu != null) {
            if (menu.getParent() == null) {
                container.addView(menu);
            }
            animateVisibility(menu, visible);
        }
    }

    private void updateIndicatorSelection(int position) {
        for (int i = 0; i < indicatorViews.size(); i++) {
            indicatorViews.get(i).setSelected(i == position);
        }
    }

    /**
     * Select mode locks swiping and disables the indicators, so the current page cannot change
     * while items are selected. Entering it shows Select all, hides search and sync, and resets
     * the title to a count of 0 through updateSelectionTitle.
     */
    private void setSelectMode(boolean enable) {
        // set view pager
        viewPager.setSwipeLocked(enable);
        // set buttons
        if (enable) {
            selectAllButton.setVisibility(VISIBLE);
            searchButton.setVisibility(GONE);
            // The menu button stays: in edit mode the history and saved pages remove the
            // selected items with it.
            contextMenuButton.setVisibility(VISIBLE);
            updateSelectionTitle(0, false);
            findViewById(R.id.sync_button).setVisibility(View.GONE);
        } else {
            // Leaving select mode restores the plain title that updateSelectionTitle had replaced.
            titleView.setText(R.string.bookmark_history_title);
            selectAllButton.setVisibility(GONE);
            searchButton.setVisibility(VISIBLE);
            contextMenuButton.setVisibility(VISIBLE);
            findViewById(R.id.sync_button).setVisibility(View.VISIBLE);
        }
        for (View v : indicatorViews)
            v.setEnabled(!enable);
    }

    public void selectPage(int page) {
        // Clamps into [0, count - 1]: with 3 pages, 5 becomes 2 and -1 becomes 0. setCurrentItem
        // is called only when the index actually changes.
        int requestedPage = Math.max(0, Math.min(page, viewPager.getAdapter().getCount() - 1));
        if (requestedPage != viewPager.getCurrentItem())
            viewPager.setCurrentItem(requestedPage);
    }

    private void showPageContextMenu(final boolean show) {
        getPage(viewPager.getCurrentItem()).showContextMenu(show);
    }

    private PagerPage getPage(int position) {
        return ((TabPagerAdapter) viewPager.getAdapter()).getPage(position);
    }

    /**
     * Plays a grow-in or shrink-out animation and applies the final visibility only when it ends.
     * The view is made VISIBLE before starting, so a hide animation is seen rather than skipped.
     * The duration from R.integer.downloads_menu_duration replaces the animation's own.
     */
    private static void animateVisibility(final View view, boolean visible) {
        int anim = (visible ? R.animator.grow_fade_in : R.animator.shrink_fade_out);
        final int visibility = (visible ? View.VISIBLE : View.GONE);
        int duration = view.getResources().getInteger(R.integer.downloads_menu_duration);
        Animation ranim = AnimationUtils.loadAnimation(view.getContext(), anim);
        ranim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(visibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        ranim.setDuration(duration);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(ranim);
    }

    /**
     * selectedCount fills the bookmarks_selected format string; allSelected switches the button
     * text between cancel-select-all and select-all.
     */
    private void updateSelectionTitle(int selectedCount, boolean allSelected) {
        titleView.setText(getResources().getString(R.string.bookmarks_selected, selectedCount));
        selectAllButton.setText(getResources().getString(allSelected ? R.string.cancel_select_all : R.string.select_all));
    }

    private SearchEngineProvider createSuggestionProvider() {
        return SearchEngineManager.getProvider(Location.OMNI_BAR);
    }

    private void openSuggestion(Suggestion suggestion) {
        String query = suggestion.getUrl();
        // Deletable suggestions, and anything that is not a web URL, become a search URL on the
        // active engine of the SEARCH_VIEW provider; the second argument is true only outside
        // private mode. Other web URLs open as they are.
        if (suggestion.isDeletable() || !UrlUtils.isWebUrl(query)) {
            query = SearchEngineManager.getProvider(Location.SEARCH_VIEW).getActiveSearchEngine()
                    .getSearchUrl(query, !SettingsManager.getInstance().isPrivateMode());
        }
        EventDispatcher.post(new NavigationRequest(query, BrowserController.OpenSource.UiLink));
    }

    private boolean isSearchVisible() {
        return searchView.getVisibility() == View.VISIBLE;
    }

    /**
     * The same callback instance is passed to both showWithColor and hide; tapping the dim area
     * closes search.
     */
    private final Dimmer.Callback dimmerListener = new Dimmer.Callback() {
        @Override
        public void onTapped(Dimmer dimmer) {
            setSearchVisible(false);
        }
    };

    private void setSearchVisible(final boolean visible) {
        // Repeat calls do nothing, so showing twice does not replay the slide-in or show the
        // dimmer again.
        if (isSearchVisible() == visible) {
            return;
        }
        if (visible) {
            // Showing search first closes the page's context menu and leaves select mode. The bar
            // then slides in from the search button's x over 200, and suggestions get top priority
            // only on page 0.
            showPageContextMenu(false);
            setSelectMode(false);
            searchView.setVisibility(View.VISIBLE);
            dimmer.showWithColor(dimmerListener, getResources().getColor(R.color.dimmer));
            searchBar.setListener(this);
            searchBar.slideIn(searchButton.getX(), 200);
            boolean isTop = (viewPager.getCurrentItem() == 0);
            suggestionAdapter.setTopPriority(isTop);
        } else {
            // Hiding also clears old suggestions and detaches this view as the bar's listener, so
            // the next opening starts empty.
            dimmer.hide(dimmerListener);
            searchBar.reset();
            suggestionAdapter.clearSuggestions();
            searchBar.setListener(null);
            searchView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onQuery(String query) {
        // Queries that arrive while the overlay is hidden are dropped.
        if (isSearchVisible()) {
            suggestionAdapter.requestSuggestions(null, query, Suggestion.Origin.OMNIBAR);
        }
    }

    @Override
    public void onAction() {
        setSearchVisible(false);
    }

    /**
     * Back first closes an open search overlay and reports the key as handled. Every other key,
     * and back with search closed, is answered by the current page's onKeyUp.
     */
    public boolean handleKeyUp(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isSearchVisible()) {
                onAction();
                return true;
            }
        }
        return getPage(viewPager.getCurrentItem()).onKeyUp(keyCode);
    }

    /**
     * Passes each ViewPager callback to every added listener in insertion order. The list is read
     * on each call, so listeners added after this is set on the pager still get events.
     */
    static class PageChangeDispatcher implements ViewPager.OnPageChangeListener {
        final List<ViewPager.OnPageChangeListener> listeners = new ArrayList<>();

        private PageChangeDispatcher() {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            for (ViewPager.OnPageChangeListener listener : listeners)
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            for (ViewPager.OnPageChangeListener listener : listeners)
                listener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            for (ViewPager.OnPageChangeListener listener : listeners)
                listener.onPageScrollStateChanged(state);
        }

        void addListener(ViewPager.OnPageChangeListener listener) {
            listeners.add(listener);
        }
    }

    class EventHandler {
        private EventHandler() {
        }

        @Subscribe
        public void onLifecycleEvent(LifecycleEvent e) {
            if (e.state == LifecycleEvent.AppState.DESTROY) {
                destroyPages();
            }
        }

        @Subscribe
        public void onPageRequest(TabSelectedEvent e) {
            selectPage(e.index);
        }

        @Subscribe
        public void onSearchRequest(ContextMenuEvent e) {
            setPageContextMenuVisible(e.shown);
        }

        @Subscribe
        public void onBookmarkRequest(ToggleState e) {
            setSelectMode(e.enabled);
        }

        @Subscribe
        public void onSearchSubmit(IndexedFlag state) {
            updateSelectionTitle(state.index, state.enabled);
        }
    }

    /**
     * Maps sync callbacks onto the spinner: a login change clears it, a starting sync shows the
     * spinning icon, and a finished sync shows success or failure from ok.
     */
    class SyncListener implements SyncObserver {

        private SyncListener() {
        }

        @Override
        public void onLoginChanged(boolean loggedIn) {
            updateSyncState(SyncState.BOOKMARK_SYNC_STATE_NONE);
        }

        @Override
        public void onSyncStarting(ChangeWriter writer) {
            updateSyncState(SyncState.BOOKMARK_SYNC_STATE_START);
        }

        @Override
        public void onSyncDone(boolean ok) {
            updateSyncState(ok ? SyncState.BOOKMARK_SYNC_STATE_SUCCESS : SyncState.BOOKMARK_SYNC_STATE_FAILED);
        }
    }
}
