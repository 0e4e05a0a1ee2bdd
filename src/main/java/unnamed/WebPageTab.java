/*
 * Runs one browser tab: a main browser view, held by a TabNavigator and created lazily from a
 * restored history when first needed, plus at times a temporary second browser (proxyView) used
 * when a URL asks for a different browser type. Callbacks from the main browser reach this tab's
 * listener methods directly; they update the URL, title, status text and loading state and
 * republish them as EventDispatcher events. Callbacks from the temporary browser go to a
 * TabCallbackAdapter, which buffers state until an event needs the user, then promotes that
 * browser to main through detachProxy. getActiveProxy prefers the temporary browser, so navigation
 * commands go to it while it exists. History is saved through createSnapshot and restored through
 * createBrowserList.
 */
package unnamed;

import android.support.v4.app.FragmentTransaction;
import com.opera.android.ShowFragmentOperation;
import com.opera.android.downloads.DownloadConfirmDialog;
import com.opera.android.CachableBitmap;
import com.opera.android.search.Location;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;

import com.opera.android.EventDispatcher;
import com.opera.android.favorites.FavoritesChangedEvent;
import com.opera.android.browser.BrowserFragment;
import com.opera.android.browser.TabNavigatedEvent;
import com.opera.android.op.WebMediaPlayState;
import com.opera.android.op.WebReferrerPolicy;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.ClipboardUtils;
import com.opera.android.utilities.MathUtils;
import com.opera.android.utilities.DrarinoUrlUtils;
import com.opera.android.utilities.PooledBitmap;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;
import com.opera.base.ThreadUtils;
import com.tencent.mtt.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import unnamed.BrowserTab.NavigationSnapshot;
import unnamed.BrowserController.OpenSource;
import unnamed.BrowserController.TabCallback;
import unnamed.BrowserController.ViewSizeMode;
import unnamed.FileChooser.ScriptResultCallback;
import unnamed.PermissionDialogFactory.PermissionListener;
import unnamed.PermissionDialogFactory.PermissionType;
import unnamed.TabController.PageCallback;
import unnamed.TabResourceEvent.ResourceEventType;

/**
 * Plays three roles: it listens to its main browser, handles context-menu actions for that
 * browser's pages, and is the Tab the fragment drives.
 */
public class WebPageTab implements TabController.TabListener,
        ContextMenuBuilder.ActionListener<HitTestContext>, Tab {
    /**
     * Flag to be set when this app is running on a legacy platform.
     */
    private static final boolean LEGACY_PLATFORM = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;

    public static final String LOADING_TITLE;

    static {
        // Resolved once, when the class is loaded, from the application context, so SystemUtil's
        // context must be set before this class is first used.
        LOADING_TITLE = SystemUtil.getContext()
                .getResources()
                .getString(R.string.webpage_loading_transition_title);
    }

    /**
     * Records the kind of the last navigation request. stopLoading, setVisibleState(false),
     * fireActiveEvent on a tab that is not loading, and setProxy reset it to DEFAULT;
     * isNavigatingHistory reports BACK and FORWARD.
     */
    enum NavigationType {
        DEFAULT,
        OPEN_URL,
        RELOAD_PAGE,
        NAVIGATION_BACK,
        NAVIGATION_FORWARD;
    }


    /**
     * Wraps the callback handed to refreshActiveTab. A non-null bitmap is first published as a
     * TabSubscription, then passed on to the delegate.
     */
    class MenuCallbackWrapper implements BrowserController.TabCallback {
        private final BrowserController.TabCallback delegate;

        public MenuCallbackWrapper(BrowserController.TabCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        public void accept(CachableBitmap result) {
            // Once the tab is released, results are dropped entirely, so neither the event nor the
            // delegate sees them; navigateWithCallback's timeout still ends its own wait.
            if (!released) {
                if (result != null) {
                    fireSubscription(WebPageTab.this, result);
                }
                if (delegate != null) {
                    delegate.accept(result);
                }
            }
        }
    }

    /**
     * Holds either a restored history waiting for a browser (pendingList) or the attached main
     * browser. attachTab hands the pending list to the browser and clears it, so the two are not
     * both in use after attachment.
     */
    class TabNavigator {
        private PageList pendingList;
        private ProxyBrowserView activeTab;

        TabNavigator(ProxyBrowserView tab) {
            attachTab(tab);
        }

        /**
         * A history with no selection (-1) or no entries is dropped. getHistory then returns null
         * until a browser exists, and getActiveTab creates a default browser.
         */
        TabNavigator(PageList list) {
            if (list.getSelectedIndex() == -1 || list.size() == 0) {
                pendingList = null;
            } else {
                pendingList = list;
            }
        }

        BrowserController.BrowserType getType() {
            // Before any browser exists, falls back to the fragment's default browser type.
            return activeTab != null ? activeTab.getBrowserType() : fragment.getDefaultBrowserType();
        }

        /**
         * Creates the browser on the first call. With a restored list, the selected entry's title
         * field, which holds the page URL in snapshots, is used both to pick the type and as the
         * initial URL.
         */
        public ProxyBrowserView getActiveTab() {
            if (activeTab == null) {
                if (pendingList != null) {
                    String url = null;
                    BrowserController.BrowserType type = getType();
                    int size = pendingList.size();
                    if (size > 0) {
                        PageList pendingList = this.pendingList;
                        PageEntry entry = pendingList.getEntry(pendingList.getSelectedIndex());
                        url = entry.getTitle();
                        type = browserTypeFor(url);
                    }
                    // attachTab then passes the pending list to the new browser through
                    // setActiveTab(list, false) and clears pendingList.
                    attachTab(fragment.createBrowser(type, url));
                } else {
                    attachTab(fragment.createDefaultBrowser());
                }
            }
            return activeTab;
        }

        public PageList getHistory() {
            return activeTab == null ? pendingList : activeTab.getHistory();
        }

        /**
         * A tab whose browser was never created is not rendered: the callback gets null at once,
         * and no browser is built just to answer.
         */
        public void refreshTabs(BrowserController.TabCallback callback,
                                BrowserController.RefreshMode mode, int pageIndex,
                                BrowserController.ViewSizeMode viewSizeMode) {
            if (activeTab != null) {
                refreshActiveTab(callback, mode, pageIndex, viewSizeMode);
            } else if (callback != null) {
                callback.accept(null);
            }
        }

        /**
         * Ends the refresh on the bitmap or on a timeout, whichever comes first; the finished flag
         * lets the finisher act once. Example with maxMillis 500: if a bitmap arrives at 200 ms,
         * callback and doneCallback run then, and the post at 500 ms does nothing; if nothing
         * arrives, callback gets null at 500 ms. doneCallback must be non-null.
         */
        public void navigateWithCallback(
                final BrowserController.TabCallback callback,
                BrowserController.RefreshMode mode, final Runnable doneCallback,
                final int maxMillis, int pageIndex, ViewSizeMode viewSizeMode) {
            new TabCallback() {
                private boolean finished;
                private CachableBitmap result;
                // new Handler() binds to the calling thread's Looper, so this method must be
                // called on a thread that has one, such as the UI thread.
                private final Handler handler = new Handler();

                private final Runnable finisher = new Runnable() {
                    @Override
                    public void run() {
                        if (!finished) {
                            finished = true;
                            if (callback != null) {
                                callback.accept(result);
                            }
                            doneCallback.run();
                        }
                    }
                };

                {
                    // This can call accept synchronously (with no browser, refreshTabs answers
                    // null at once); the finisher then runs before the timeout is even posted, and
                    // the later post is a no-op.
                    refreshTabs(this, mode, pageIndex, viewSizeMode);
                    handler.postDelayed(finisher, maxMillis);
                }

                @Override
                public void accept(CachableBitmap value) {
                    result = value;
                    finisher.run();
                }
            };
        }

        /**
         * Null when no browser has been created yet.
         */
        public Runnable getDeferredAction() {
            return activeTab == null ? null : activeTab.getDeferredAction();
        }

        /**
         * Pausing and resuming leave an uncreated browser uncreated; they only reach an attached
         * one.
         */
        public void pauseTab() {
            if (activeTab != null) {
                pauseActiveBrowser();
            }
        }

        public void resumeTab() {
            if (activeTab != null) {
                resumeActiveBrowser();
            }
        }

        /**
         * Release and destroy act only on an attached browser; a restored-but-unopened tab has
         * nothing to free.
         */
        public void release() {
            if (activeTab != null) {
                activeTab.release();
            }
        }

        public void destroyTab() {
            if (activeTab != null) {
                activeTab.destroyBrowser();
            }
        }

        public boolean isPageReady() {
            return activeTab != null && activeTab.isReady();
        }

        /**
         * Registers the outer tab as the browser's listener, so its events reach WebPageTab
         * directly. detachProxy relies on this to promote the temporary browser, which until then
         * reported to a TabCallbackAdapter.
         */
        private void attachTab(ProxyBrowserView tab) {
            activeTab = tab;
            activeTab.setListener(WebPageTab.this);
            if (pendingList != null) {
                activeTab.setActiveTab(pendingList, false);
                pendingList = null;
            }
        }
    }

    /**
     * Listener for the temporary browser. Title, scroll state, media state and the shown flag are
     * recorded rather than forwarded. Events that need the user (new window, dialogs, permissions,
     * load, download and navigation prompts) and the end of loading first try to promote the
     * browser through flushPending, then forward to the tab. Zoom progress is forwarded straight
     * away.
     */
    class TabCallbackAdapter implements TabController.TabListener {
        String title = "";
        /**
         * Starts from the tab's status text at the moment the temporary browser is attached.
         */
        String url = WebPageTab.this.statusText;
        WebMediaPlayState mediaState = WebMediaPlayState.MediaInactive;
        boolean scrolling;
        boolean shown;

        @Override
        public void onScrollStateChanged(boolean scrolling) {
            this.scrolling = scrolling;
        }

        @Override
        public void onTitleChanged(String title) {
            this.title = title;
        }

        @Override
        public void onFileChooserRequested(String[] mimeTypes, String capture, ScriptResultCallback callback) {
        }

        @Override
        public boolean onContextMenu(HitTestContext context) {
            return false;
        }

        @Override
        public void onWindowOpened(int profileId, String url, String frameName, String headers, boolean isPopup, boolean isIncognito) {
            // Promotion is tried first, so that when it succeeds the tab sees the buffered state
            // before this event.
            flushPending();
            WebPageTab.this.onWindowOpened(profileId, url, frameName, headers, isPopup, isIncognito);
        }

        @Override
        public void onUrlChanged(String url) {
            this.url = url;
        }

        @Override
        public boolean onBeforeUnload(String url, boolean userGesture, boolean isRedirect) {
            return false;
        }

        public void handleBackKey(boolean touchBack) {
        }

        @Override
        public void onSecureChanged(boolean secure) {
        }

        @Override
        public void onMediaStateChanged(WebMediaPlayState mediaState) {
            this.mediaState = mediaState;
        }

        /**
         * This forwards directly because WebPageTab.onZoom ignores progress while a temporary
         * browser exists.
         */
        @Override
        public void onZoom(double progress) {
            // Progress is stored on the tab directly, bypassing onZoom's check that a temporary
            // browser exists.
            WebPageTab.this.progress = progress;
            fireZoomEvent(progress);
        }

        @Override
        public void onClosed() {
        }

        @Override
        public void onDialogRequested(DialogFactory factory) {
            flushPending();
            WebPageTab.this.onDialogRequested(factory);
        }

        @Override
        public void onPermissionRequested(PermissionType type, String origin, PermissionListener listener) {
            flushPending();
            WebPageTab.this.onPermissionRequested(type, origin, listener);
        }

        @Override
        public void onLoadStarted(PageCallback callback, boolean isFavicon, String hash, String error) {
            flushPending();
            WebPageTab.this.onLoadStarted(callback, isFavicon, hash, error);
        }

        @Override
        public void onLoadFinished(PageCallback callback, boolean isFavicon, String hash, String error, String dataUrl) {
            flushPending();
            WebPageTab.this.onLoadFinished(callback, isFavicon, hash, error, dataUrl);
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onDownloadStarted(TabController.PageCallback callback, boolean isFavicon, String hash, String error) {
            flushPending();
            WebPageTab.this.onDownloadStarted(callback, isFavicon, hash, error);
        }

        @Override
        public void onNavigationChanged(PageCallback callback, boolean isFavicon, String hash, boolean isRedirect) {
            flushPending();
            WebPageTab.this.onNavigationChanged(callback, isFavicon, hash, isRedirect);
        }

        /**
         * The flag is copied into the tab's loaded field and published through setVisibleState
         * only when it changes. Promotion is tried only on the false transition, when the
         * temporary browser reports it is done.
         */
        @Override
        public void onFullscreenChanged(boolean fullscreen) {
            if (!fullscreen) {
                flushPending();
            }
            if (fullscreen != loaded) {
                loaded = fullscreen;
                setVisibleState(fullscreen);
            }
        }

        @Override
        public void onTabChanged(TabController tab, boolean closePrevious) {
        }

        @Override
        public void onTabSwapped(PageList oldList, PageList newList) {
        }

        @Override
        public void onShown() {
            shown = true;
        }

        @Override
        public void onHidden() {
            // Only redraws the fragment; nothing is buffered.
            fragment.refreshUi();
        }

        @Override
        public void onResumed() {
        }

        /**
         * The adapter stands for the outer tab, so callers get WebPageTab itself.
         */
        @Override
        public Tab getNavigationState2() {
            return WebPageTab.this;
        }

        /**
         * Replays the title, scroll state, media state and shown flag that were buffered while the
         * temporary browser loaded. It does this only once the swap in detachProxy succeeds. If
         * the browser is still busy, nothing is replayed and the caller still forwards its own
         * event.
         */
        private void flushPending() {
            if (!detachProxy()) {
                return;
            }
            // Replayed only after detachProxy has made this browser the main one, so these calls
            // see the new browser state. fireStopEvent posts a TabCreateEvent for the tab.
            WebPageTab.this.onTitleChanged(title);
            WebPageTab.this.onScrollStateChanged(scrolling);
            WebPageTab.this.onMediaStateChanged(mediaState);
            fireStopEvent();
            if (shown) {
                WebPageTab.this.onShown();
            }
        }
    }

    /**
     * Owner of this tab; it creates browsers, shows dialogs and menus, and opens new tabs.
     */
    private final BrowserFragment fragment;
    /**
     * Set by release and read by MenuCallbackWrapper and isDestroyed; setProxy clears it again for
     * the new browser.
     */
    private boolean released;
    /**
     * Set from onScrollStateChanged's flag and reported by isNightMode.
     */
    private boolean nightMode;
    /**
     * Last loading flag received through onFullscreenChanged; while true, onClosed does not post
     * resource events.
     */
    private boolean loaded;
    private boolean active;
    /**
     * Last value posted in a TabVisibilityEvent; setVisibleState uses it to post only changes.
     */
    private boolean visible;
    /**
     * Page URL, set from onWindowOpened or a restored entry; the setter turns null into "".
     */
    private String currentUrl = "";
    /**
     * Display form of the last URL passed to onTitleChanged; getFaviconUrl returns it.
     */
    private String maskedUrl = "";
    private String currentTitle = "";
    /**
     * While non-null, statusText holds temporary text and this holds the text to restore;
     * getMimeType and fireTextChanged test it.
     */
    private String overrideText;
    /**
     * Last URL asked for by openUrl or a user-gesture navigation; reload reopens it when the
     * history is empty.
     */
    private String requestedUrl;
    /**
     * Displayed URL to put back if the load begun by openUrlWithReferrer does not report a new
     * URL: goBack restores it when cancelling a temporary browser, and onFullscreenChanged(false)
     * restores it when loading ends. onTitleChanged clears it.
     */
    private String pendingUrl;
    /**
     * Last URL posted in a TextEvent, so a repeated URL is not posted again.
     */
    private String lastPublishedUrl;
    private WebPageTab.TabNavigator navigator;
    private OpenSource navigationSection = OpenSource.Typed;
    /**
     * Temporary browser of another type, or null. It exists from attachProxy until detachProxy
     * promotes it or discardProxy drops it.
     */
    private ProxyBrowserView proxyView;
    private String statusText = "";
    /**
     * Retained pooled bitmap; setThumbnail and setProxy keep the retain and release calls
     * balanced.
     */
    private PooledBitmap thumbnail;
    private WebMediaPlayState mediaState;
    /**
     * Set when a TabResourceEvent is posted and cleared when setThumbnail receives a bitmap.
     */
    private boolean resourcePending;
    private double progress;
    /**
     * Permission prompts shown as (type, (origin, factory)), held weakly, so an entry can read as
     * null once its prompt is otherwise unreachable. setProxy clears the list.
     */
    private final List<WeakReference<Pair<PermissionType, Pair<String, DialogFactory>>>> pendingPrompts = new LinkedList<>();
    private boolean backDisabled;
    private int tabIndex = 1;
    private WebPageTab.NavigationType navigationType = WebPageTab.NavigationType.DEFAULT;
    /**
     * Set by onShown, cleared when loading starts in onFullscreenChanged, and reported by
     * isPinned.
     */
    private boolean shown;
    /**
     * Last text posted in a TextToggleEvent; fireTextChanged skips repeats.
     */
    private String lastText;
    /**
     * While true, the capability queries (back, forward, incognito, next page, page ready) report
     * false; setProxy clears it.
     */
    private boolean suppressed;
    private boolean privateTab;
    private long lastNavigationTime;
    private UsageTracker.UsageAction usageAction;

    public WebPageTab(BrowserFragment fragment) {
        // The main browser is created at once here, unlike the restore constructor.
        this(fragment, fragment.createDefaultBrowser());
    }

    public WebPageTab(BrowserFragment f, ProxyBrowserView proxy) {
        fragment = f;
        // Copies the URL and status text from the browser's selected history entry before the
        // navigator attaches to it.
        loadFromProxy(proxy);
        navigator = new TabNavigator(proxy);
        setUsageAction(UsageTracker.UsageAction.CLICK);
    }

    public WebPageTab(BrowserFragment f, TabEntry entry) {
        // The entry must be a NavigationSnapshot, or the cast throws. Its title field holds the
        // page URL, which is why it feeds both currentUrl and maskedUrl.
        NavigationSnapshot snapshot = (NavigationSnapshot) entry;
        NavigationSnapshot.SnapshotEntry currentEntry = snapshot.getCurrentEntry();
        setCurrentUrl(currentEntry.title);
        setStatusText(currentEntry.description);
        setMaskedUrl(currentEntry.title);
        this.fragment = f;
        // No browser is created here; the navigator keeps the restored list until getActiveTab is
        // first called.
        navigator = new TabNavigator(createBrowserList(snapshot));
        privateTab = SettingsManager.getInstance().isPrivateMode();
    }

    public void touchNavigationTime() {
        lastNavigationTime = System.currentTimeMillis();
    }

    @Override
    public void setUsageAction(UsageTracker.UsageAction usageAction) {
        this.usageAction = usageAction;
    }

    @Override
    public boolean isPrivate() {
        return privateTab;
    }

    public boolean isNavigatingHistory() {
        return navigationType == NavigationType.NAVIGATION_BACK ||
               navigationType == NavigationType.NAVIGATION_FORWARD;
    }

    /**
     * While an internal URL is shown, the privacy flag keeps its earlier value; it is re-read from
     * settings only for other pages.
     */
    private void updatePrivateFlag() {
        if (!UrlUtils.isInternalUrl(currentUrl)) {
            privateTab = SettingsManager.getInstance().isPrivateMode();
        }
    }

    @Override
    public TabEntry getTabEntry() {
        return createSnapshot();
    }

    @Override
    public ProxyBrowserView getTabController() {
        return navigator.getActiveTab();
    }

    public boolean hasLoadedBrowser() {
        return navigator.activeTab != null;
    }

    @Override
    public PageList getHistory() {
        return navigator.getHistory();
    }

    @Override
    public void openUrl(String url, OpenSource section) {
        openUrlWithReferrer(url, section, null);
    }

    @Override
    public Drawable getIcon() {
        return buildIcon(requestedUrl, navigationSection);
    }

    /**
     * An icon is built only while the current page is internal and the requested URL has a host.
     * Size is the favorites thumbnail size times 1.4, truncated, with a minimum of 10: a 64 px
     * thumbnail gives 89. A cached icon is scaled to that square; otherwise one is rendered from
     * the favorite item, which is null for other sections, and the domain.
     */
    private Drawable buildIcon(String url, OpenSource section) {
        final Drawable result;
        if (!UrlUtils.isInternalUrl(getUrl())) {
            result = null;
        } else {
            String domain = null;
            if (!TextUtils.isEmpty(url)) {
                domain = UrlUtils.getHost(url);
                if (TextUtils.isEmpty(domain)) {
                    domain = null;
                }
            }
            if (domain == null) {
                result = null;
            } else {
                FavoriteManager mgr = FavoriteManager.getInstance();
                int size = Math.max((int) (mgr.getThumbnailSize() * 1.4f), 10);
                BaseGridItem item = section == OpenSource.Favorite
                                    ? (BaseGridItem) section.getData()
                                    : null;
                Bitmap orig = IconCache.getCachedBitmap(url);
                if (orig != null) {
                    orig = Bitmap.createScaledBitmap(orig, size, size, false);
                }
                Bitmap icon = orig;
                if (icon == null) {
                    icon = IconRenderer.createSiteIcon(item, size, size, domain);
                }
                result = icon != null
                         ? new BitmapDrawable(SystemUtil.getContext().getResources(), icon)
                         : null;
            }
        }
        return result;
    }

    /**
     * The section's attached data differs by section: a grid item for Favorite, a bookmark for
     * Bookmark, a plain string for LeftScreen, News and History. Any other section, or no data,
     * gives null.
     */
    private String titleForSection(OpenSource section) {
        String title = null;
        Object data = section.getData();
        if (data != null) {
            switch (section) {
                case Favorite:
                    title = ((BaseGridItem) data).getTitle();
                    break;

                case Bookmark:
                     title = ((BookmarkItem) data).getTitle();
                     break;

                case LeftScreen:
                case News:
                case History:
                    title = (String) data;
                    break;
            }
        }
        return title;
    }

    /**
     * The order matters. The section and type are recorded first. Reopening the current URL
     * becomes a reload. The displayed URL switches to the new one while pendingUrl keeps the old
     * one. A section title is shown as temporary status text. Then the browser type is settled,
     * possibly attaching a temporary browser. Only after that does the URL go to getActiveProxy,
     * which is the temporary browser when one was just attached.
     */
    @Override
    public void openUrlWithReferrer(final String url, final OpenSource section, String referrer) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        recordSection(section);

        String cleaned = url.trim();
        requestedUrl = cleaned;
        navigationSection = section;
        navigationType = NavigationType.OPEN_URL;

        // getTabController() creates the main browser if none exists yet.
        final String lastUrl = getTabController().getCurrentUrl();
        // Special URLs are loaded again instead of reloaded, even when they match the current one.
        if (lastUrl != null && UrlUtils.isSameUrl(cleaned, lastUrl)) {
            if (!UrlUtils.isSpecialUrl(cleaned)) {
                reload();
                return;
            }
        }
        String finalUrl = UrlUtils.fixupUrl(cleaned);

        if (UrlUtils.isInternalUrl(lastUrl)) {
            // Posted only when leaving an internal page; search queries show the active search
            // engine's icon, other sections the site icon from buildIcon.
            Drawable icon = section == OpenSource.SearchQuery? getSearchIcon() : getIcon();
            EventDispatcher.post(new SelectableIcon(true, icon));
        }

        String previousMaskedUrl = maskedUrl;
        onTitleChanged(finalUrl);
        // onTitleChanged has just cleared pendingUrl, so the previous display URL is saved
        // beforehand and stored again here.
        pendingUrl = previousMaskedUrl;

        String title = titleForSection(navigationSection);
        if (!TextUtils.isEmpty(title)) {
            // Stores the previous status text in overrideText so onFullscreenChanged can restore
            // it if loading ends early.
            setStatusTextFromTitle(title);
        }
        // Only when the main browser is loading and the request comes from a favorite is the main
        // browser itself replaced; otherwise a temporary browser is attached if the type differs.
        if (section == OpenSource.Favorite && isLoaded()) {
            switchToBrowserFor(finalUrl);
        } else {
            navigateIfNeeded(finalUrl);
        }
        BrowserView view = getNavigationState();
        if (view != null) {
            setTabIndex(view.getTabId());
        }
        getActiveProxy().openUrl(finalUrl, section);
    }

    /**
     * Only these four sections update lastNavigationTime; links and other sources leave it
     * unchanged.
     */
    private void recordSection(OpenSource section) {
        switch (section) {
            case Favorite:
            case Bookmark:
            case History:
            case Typed:
                touchNavigationTime();
                break;
        }
    }

    /**
     * The icon comes from whichever engine is active for the omnibar location.
     */
    private Drawable getSearchIcon() {
        Location flags = Location.OMNI_BAR;
        SearchEngineProvider mgr = SearchEngineManager.getProvider(flags);
        return mgr.getActiveSearchEngine().getIcon(SystemUtil.getContext().getResources());
    }

    private boolean isStartpageEntry(PageEntry entry) {
        return entry != null && UrlUtils.isStartpageUrl(entry.getTitle());
    }

    @Override
    public void setTabIndex(int index) {
        tabIndex = index;
    }

    @Override
    public int getPosition() {
        return tabIndex;
    }

    /**
     * Three cases. A temporary browser that is still loading is cancelled and dropped, and the
     * previous display URL comes back. Otherwise, if the main browser can step back, the step goes
     * through the active proxy. Otherwise loading is stopped. The first case and the pending-entry
     * case return before the final StopEvent.
     */
    @Override
    public void goBack() {
        navigationType = NavigationType.NAVIGATION_BACK;
        if (proxyView != null
                && (proxyView.isLoadingStarted() || proxyView.isWaitingForCommit() || proxyView.isProvisionalLoad())) {
            // The temporary browser is marked destroyed, then stopped, then released by
            // discardProxy, which also publishes the tab as not visible.
            proxyView.setDestroyed(true);
            proxyView.stopLoading();
            discardProxy();
            EventDispatcher.post(new StopEvent(false));
            String url = pendingUrl;
            if (url != null) {
                this.onTitleChanged(url);
            }
            return;
        } else if (getActiveProxy().canGoBack() && !getActiveProxy().isProvisionalLoad()) {
            EventDispatcher.post(new NavigationStartEvent());
            // backDisabled is true unless the previous entry is the start page.
            backDisabled = !isStartpageEntry(entryAt(-1));
            // May attach a temporary browser for the previous entry's type, so every
            // getActiveProxy call after this can reach that new browser.
            navigateRelative(-1);
            // If the browser still holds an uncommitted entry, discarding it is the whole step,
            // with no reload and no StopEvent.
            if (getActiveProxy().hasPendingEntry()) {
                getActiveProxy().discardPendingEntry();
                return;
            }
            // The proxy's step back, in this part or to the previous one, stands under reload.
            getActiveProxy().reload();
        } else {
            stopLoading();
        }
        EventDispatcher.post(new StopEvent(false));
    }

    /**
     * Delta 0 leaves navigationType unchanged. Example: with entry 3 selected, delta -2 checks
     * entry 1 for the start page and for its browser type before the browser moves there.
     */
    public void navigateBy(int delta) {
        if (delta > 0) {
            navigationType = NavigationType.NAVIGATION_FORWARD;
        } else if (delta < 0) {
            navigationType = NavigationType.NAVIGATION_BACK;
        }
        EventDispatcher.post(new NavigationStartEvent());
        backDisabled = !isStartpageEntry(entryAt(delta));
        navigateRelative(delta);
        getActiveProxy().discardPendingEntry();
        getActiveProxy().navigateTo(delta);
    }

    @Override
    public boolean isIncognito() {
        return !suppressed && getActiveProxy().isIncognito();
    }

    @Override
    public boolean canGoBack() {
        return !suppressed && getActiveProxy().canGoBack();
    }

    @Override
    public boolean isIncognito2() {
        return privateTab;
    }

    /** The tab is the shown one (as a plugin tab reports its plugin shown). */
    @Override
    public boolean isLoading() {
        return active;
    }

    @Override
    public boolean isSecure() {
        return currentUrl.regionMatches(true, 0, "https://", 0, 8);
    }

    @Override
    public void beforeBackNavigation() {
        navigationType = NavigationType.NAVIGATION_BACK;
    }

    @Override
    public boolean hasDisplayUrl() {
        return !TextUtils.isEmpty(currentUrl);
    }

    @Override
    public boolean isFullscreenSupported() {
        return true;
    }

    /** A private tab's pages leave no trace in the visit statistics or referrers. */
    @Override
    public boolean isExcludedFromVisits() {
        return isPrivate();
    }

    @Override
    public boolean shouldHideReferer() {
        return isPrivate();
    }

    @Override
    public boolean canSaveOffline(String fileNameHint) {
        View view = getActiveProxy().getWebView();
        // The system browser's page view is the frame around its WebView.
        if (view instanceof WebviewBrowserView) {
            view = ((WebviewBrowserView) view).getWebView2();
        }
        // The page's title names the file, which findProperFile puts in the saved pages folder; an
        // untitled page, whose title is its URL, is named by findProperFile after its host.
        String name = getTitle().equals(fileNameHint) ? null : getTitle();
        // Returns false without saving when the page view is not a WebView.
        return view instanceof WebView && PageSaver.create((WebView) view).savePage(name, fileNameHint);
    }

    /**
     * A tab kept out of the saved session: a private one, whose pages leave no trace (visible
     * follows the page's loading, so every loaded tab was left out).
     */
    @Override
    public boolean isHidden() {
        return isPrivate();
    }

    /** A browser has been made for this tab and is attached to it. */
    @Override
    public boolean isAttached() {
        return hasLoadedBrowser();
    }

    @Override
    public boolean isDestroyed() {
        return released;
    }

    /** progress in percent. */
    @Override
    public void setProgress(int progress) {
        // Example: 50 becomes 0.5; onZoom ignores it while a temporary browser exists.
        onZoom(progress / 100.0);
    }

    @Override
    public void navigate(BrowserController.TabCallback callback, BrowserController.RefreshMode mode, int pageIndex) {
        refreshTabs(callback, mode, pageIndex);
    }

    @Override
    public void hideToolbar() {
        getTabController().hideToolbar();
    }

    @Override
    public boolean canGoForward() {
        return !suppressed && getActiveProxy().canGoForward();
    }

    @Override
    public boolean canOpenNextPage() {
        return !suppressed && getActiveProxy().isPreviewReady();
    }

    @Override
    public void stopLoading() {
        // The icon is cleared only when a shared navigation view exists. The stop then goes to the
        // temporary browser if there is one.
        if (getNavigationState() != null) {
            EventDispatcher.post(new SelectableIcon(false, null));
        }
        getActiveProxy().stopLoading();
        navigationType = NavigationType.DEFAULT;
    }

    @Override
    public void reload() {
        // With history, the current entry's browser type is checked first, which can attach a
        // temporary browser, and then the active proxy's current view reloads. With no history,
        // requestedUrl is opened again; with neither, nothing happens.
        navigationType = NavigationType.RELOAD_PAGE;
        if (getHistory().size() > 0) {
            navigateRelative(0);
            getActiveProxy().getCurrentView().reload();
        } else if (requestedUrl != null) {
            openUrl(requestedUrl, navigationSection);
        }
    }

    @Override
    public void refreshTabs(BrowserController.TabCallback callback, BrowserController.RefreshMode mode,
                            int pageIndex, ViewSizeMode viewSizeMode) {
        navigator.refreshTabs(callback, mode, pageIndex, viewSizeMode);
    }

    public void refreshTabs(BrowserController.TabCallback callback, BrowserController.RefreshMode mode,
                            int pageIndex) {
        refreshTabs(callback, mode, pageIndex, BrowserController.ViewSizeMode.TabMenuSize);
    }

    @Override
    public void navigateWithCallback(BrowserController.TabCallback callback, BrowserController.RefreshMode refreshMode,
                                     Runnable doneCallback, int maxMillis, int pageIndex) {
        navigator.navigateWithCallback(callback, refreshMode, doneCallback, maxMillis,
                pageIndex, BrowserController.ViewSizeMode.TabMenuSize);
    }

    @Override
    public Runnable getDeferredAction() {
        return navigator.getDeferredAction();
    }

    /**
     * Reached only when the navigator has a browser, so getTabController returns it without
     * creating one.
     */
    private void refreshActiveTab(BrowserController.TabCallback callback, BrowserController.RefreshMode mode,
                                  int pageIndex, ViewSizeMode viewSizeMode) {
        WebPageTab.MenuCallbackWrapper wrapper = new WebPageTab.MenuCallbackWrapper(callback);
        getTabController().refreshTabs(wrapper, mode, pageIndex, viewSizeMode);
    }

    public void release() {
        // Set first so that MenuCallbackWrapper drops late results. Both the main browser and any
        // temporary browser are released.
        released = true;
        navigator.release();
        if (proxyView != null) {
            proxyView.release();
        }
    }

    @Override
    public void navigateTo(String url) {
        getTabController().navigateTo(url);
    }

    @Override
    public void showToolbar() {
        getTabController().showToolbar();
    }

    @Override
    public void focusAddressBar() {
        getTabController().focusAddressBar();
    }

    @Override
    public void hideKeyboard() {
        getTabController().hideKeyboard();
    }

    @Override
    public void pauseBrowser() {
        navigator.pauseTab();
    }

    private void pauseActiveBrowser() {
        getTabController().pauseBrowser();
    }

    @Override
    public void resumeBrowser() {
        navigator.resumeTab();
    }

    private void resumeActiveBrowser() {
        getTabController().resumeBrowser();
    }

    @Override
    public void saveState() {
        getTabController().saveState();
    }

    @Override
    public void restoreState() {
        getTabController().restoreState();
    }

    @Override
    public BrowserController.BrowserType getBrowserType() {
        if (proxyView != null) {
            return proxyView.getBrowserType();
        }
        return getTabController().getBrowserType();
    }

    @Override
    public void destroyBrowser() {
        navigator.destroyTab();
    }

    /**
     * Repeated calls with the same value do nothing. Deactivating a tab whose browser was never
     * created does not create one; activating it does.
     */
    @Override
    public void setActive(boolean value) {
        if (active == value) {
            return;
        }
        active = value;
        if (value || hasLoadedBrowser()) {
            getTabController().setActive(value);
            fragment.refreshUi();
        }
        if (value) {
            onActivated();
        } else {
            onDeactivated();
        }
    }

    private void onActivated() {
        fireCreateEvent();
    }

    private void onDeactivated() {
    }

    @Override
    public BrowserView getNavigationState() {
        // Returns the view shared through a static field, not one owned by this tab.
        return PageBrowserView.activeView;
    }

    @Override
    public boolean isReady() {
        return getTabController().isReady();
    }

    public boolean isActive() {
        return active;
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isPageReady() {
        return !suppressed && navigator.isPageReady();
    }

    @Override
    public String getUrl() {
        return currentUrl;
    }

    @Override
    public String getTitle() {
        return currentTitle;
    }

    @Override
    public String getFaviconUrl() {
        return maskedUrl;
    }

    private void setCurrentTitle(String title) {
        currentTitle = title == null? "" : title;
    }

    private void setMaskedUrl(String url) {
        // Blank pages and null show as ""; other URLs are converted to their display form.
        maskedUrl = url != null && !UrlUtils.isBlankPage(url) ? UrlUtils.toDisplayUrl(url) : "";
    }

    @Override
    public String getThumbnailUrl() {
        return requestedUrl;
    }

    @Override
    public OpenSource getLinkType() {
        return navigationSection;
    }

    @Override
    public String getReferrer() {
        return statusText;
    }

    private void setCurrentUrl(String value) {
        currentUrl = value == null? "" : value;
    }

    private void setStatusText(String value) {
        statusText = value == null? "" : value;
    }

    @Override
    public String getMimeType() {
        // Non-null only while temporary status text is shown, and then it returns that text.
        return overrideText != null? statusText : null;
    }

    /**
     * onUrlChanged clears overrideText, so the previous text is stored again afterwards. Example:
     * status "a.com", title "Loading": statusText becomes "Loading", overrideText "a.com", and the
     * TextToggleEvent is marked temporary because overrideText is already set when it fires.
     */
    private void setStatusTextFromTitle(String title) {
        String prev = statusText;
        overrideText = prev;
        onUrlChanged(title);
        overrideText = prev;
    }

    @Override
    public WebMediaPlayState getMediaPlayState() {
        return mediaState == null? WebMediaPlayState.MediaInactive : mediaState;
    }

    @Override
    public PooledBitmap getFavicon() {
        return thumbnail;
    }

    @Override
    public void setThumbnail(PooledBitmap bitmap, boolean hasBitmap, boolean isHomePage) {
        // Balances the pool reference counts: the old bitmap is released and the new one retained,
        // except when the same bitmap is passed again, which keeps its single retain.
        if (bitmap != thumbnail) {
            if (thumbnail != null) {
                thumbnail.release();
            }
            if (bitmap != null) {
                bitmap.retain();
            }
        }
        thumbnail = bitmap;
        resourcePending = false;
        // A thumbnail set without hasBitmap still clears resourcePending but posts no ToggleEvent.
        if (bitmap != null && hasBitmap) {
            fireToggleEvent(isHomePage);
        }
    }

    @Override
    public void onTitleChanged(String title) {
        // The argument is handled as the URL to display; clearing pendingUrl stops the end of
        // loading from putting an older URL back.
        pendingUrl = null;
        setMaskedUrl(title);
        fireUrlEvent(maskedUrl);
    }

    @Override
    public void onUrlChanged(String url) {
        setStatusText(url);
        // Clearing overrideText after the event makes the new text permanent, unless
        // setStatusTextFromTitle puts it back.
        fireTextChanged(getReferrer());
        overrideText = null;
    }

    @Override
    public void onStopped() {
        fireStopEvent();
    }

    @Override
    public void onWindowOpened(int profile, String url, String frame, String headers, boolean isPopup, boolean isIncognito) {
        // A new page resets backDisabled and any temporary status text before the URL, title (from
        // the frame argument) and status text (from headers) are replaced.
        backDisabled = false;
        overrideText = null;
        setCurrentUrl(url);
        setCurrentTitle(frame);
        // The page started (TabImpl.onPageStarted posted this after its URL, with its last flag).
        EventDispatcher.post(new TabNavigatedEvent(this, isIncognito));
        setStatusText(headers);
        // fireActiveEvent resets navigationType when the tab is not loading; the incognito flag is
        // passed on as the event's flag.
        fireActiveEvent(isIncognito);
        fireTextChanged(getReferrer());
        fireStopEvent();
        updatePrivateFlag();
    }

    /**
     * Initializes this tab's information from the given proxy browser.
     *
     * @param browser the proxy browser to load information from.
     */
    private void loadFromProxy(ProxyBrowserView browser) {
        // An empty or null history leaves the URL and status text as they were.
        PageList list = browser.getHistory();
        if (list != null && list.size() > 0) {
            PageEntry entry = list.getEntry(list.getSelectedIndex());
            if (entry != null) {
                setCurrentUrl(entry.getTitle());
                setStatusText(entry.getDescription());
            }
        }
    }

    /**
     * Replaces the whole browser. Deactivating first turns off the old browser. release then frees
     * it and any temporary browser, and released is cleared for the new one. Per-page state is
     * reset, with pendingUrl set to "" rather than null, so the next end of loading displays "".
     * setActive(true) then activates the new browser.
     */
    public void setProxy(ProxyBrowserView browser) {
        setActive(false);
        suppressed = false;
        release();
        released = false;
        if (thumbnail != null) {
            thumbnail.release();
        }
        thumbnail = null;
        maskedUrl = "";
        pendingUrl = "";
        currentUrl = "";
        currentTitle = "";
        requestedUrl = "";
        navigationSection = OpenSource.Typed;
        loaded = false;
        nightMode = false;
        mediaState = null;
        proxyView = null;
        navigationType = NavigationType.DEFAULT;
        pendingPrompts.clear();
        loadFromProxy(browser);
        navigator = new TabNavigator(browser);
        setActive(true);
    }

    @Override
    public void onZoom(final double progress) {
        // Ignored while a temporary browser exists; the adapter forwards that browser's progress
        // instead.
        if (proxyView == null) {
            this.progress = progress;
            fireZoomEvent(progress);
        }
    }

    /**
     * The flag is the main browser's loading state: true when loading starts, false when it ends.
     * While a temporary browser exists, only shown and backDisabled change.
     */
    @Override
    public void onFullscreenChanged(boolean visible) {
        if (visible) {
            shown = false;
        } else {
            backDisabled = false;
        }
        if (proxyView == null) {
            // A finished load posts LoadingFinished only if a load had been recorded as started.
            if (!visible && loaded) {
                fireResourceEvent(ResourceEventType.LoadingFinished);
            }
            if (visible != loaded) {
                loaded = visible;
                setVisibleState(visible);
            }
            if (!visible) {
                String pendingUrl = this.pendingUrl;
                if (pendingUrl != null) {
                    onTitleChanged(pendingUrl);
                }
            }
            if (!visible) {
                String overrideText = this.overrideText;
                // Temporary status text is restored only when loading ends before progress reaches
                // exactly 1.0; after a complete load the temporary text stays.
                if (overrideText != null && progress != 1.0D) {
                    this.onUrlChanged(overrideText);
                }
            } else if (LEGACY_PLATFORM && overrideText == null) {
                setStatusTextFromTitle(LOADING_TITLE);
            }
        }
    }

    /**
     * The flag received here is stored as nightMode and published as a ToggleAction.
     */
    @Override
    public void onScrollStateChanged(boolean nightMode) {
        this.nightMode = nightMode;
        fireNightMode(nightMode);
    }

    @Override
    public void onMediaStateChanged(WebMediaPlayState mediaState) {
        this.mediaState = mediaState;
        fragment.onMediaStateChanged(this, mediaState);
    }

    @Override
    public void onTabChanged(TabController tab, boolean isRedirect) {
        // The new browser must be a ProxyBrowserView; it gets its own WebPageTab, which the
        // fragment adds next to this one.
        fragment.addTab(this, new WebPageTab(fragment, (ProxyBrowserView) tab), isRedirect);
    }

    @Override
    public boolean onContextMenu(HitTestContext context) {
        return fragment.showContextMenu(this, context);
    }

    @Override
    public void onTabSwapped(PageList oldList, PageList newList) {
    }

    @Override
    public void onResumed() {
        fragment.updateTabs();
    }

    @Override
    public void onFileChooserRequested(String[] mimeTypes, String capture, ScriptResultCallback callback) {
        // Requests from an inactive tab are dropped without calling the callback.
        if (isActive()) {
            fragment.showFileChooser(mimeTypes, capture, callback);
        }
    }

    @Override
    public void onLoadStarted(PageCallback callback, boolean isFavicon, String hash, String error) {
        // Each of these four callbacks becomes a different dialog: alert, prompt, confirm or
        // before-unload, built from the same page callback and arguments.
        fragment.showDialog(this, DialogFactories.createAlert(callback, isFavicon, hash, error));
    }

    @Override
    public void onLoadFinished(PageCallback callback, boolean isFavicon, String hash, String error, String dataUrl) {
        fragment.showDialog(this, DialogFactories.createPrompt(callback, isFavicon, hash, error, dataUrl));
    }

    @Override
    public void onDownloadStarted(PageCallback callback, boolean isFavicon, String hash, String error) {
        fragment.showDialog(this, DialogFactories.createConfirm(callback, isFavicon, hash, error));
    }

    @Override
    public void onNavigationChanged(PageCallback callback, boolean isFavicon, String hash, boolean isRedirect) {
        fragment.showDialog(this, DialogFactories.createBeforeUnload(callback, isFavicon, hash, isRedirect));
    }

    @Override
    public void onDialogRequested(DialogFactory factory) {
        fragment.showDialog(this, factory);
    }

    @Override
    public void onPermissionRequested(final PermissionType type, final String origin, final PermissionListener listener) {
        SettingsManager settingsManager = SettingsManager.getInstance();
        int title = 0;
        int message = 0;
        String allowPermissionList = null;
        String denyPermissionList = null;
        boolean isPrivacyPermission = false;
        boolean allowPermission = true;
        // Each type selects its settings keys and dialog texts. Geolocation is also gated by a
        // global setting, and any other type keeps null keys and zero texts.
        switch (type) {
            case FullscreenPermission:
                allowPermissionList = "fullscreen_allow_list";
                denyPermissionList = "fullscreen_deny_list";
                title = R.string.fullscreen_dialog_title;
                message = R.string.host_entering_fullscreen;
                break;
            case GeolocationPermission:
                isPrivacyPermission = true;
                allowPermission = settingsManager.getBoolean("geolocation");
                allowPermissionList = "geolocation_allow_list";
                denyPermissionList = "geolocation_deny_list";
                title = R.string.geolocation_permission_dialog_title;
                message = R.string.geolocation_permission_dialog_message;
                break;
            case UserMediaPermission:
                allowPermissionList = "user_media_allow_list";
                denyPermissionList = "user_media_deny_list";
                title = R.string.user_media_dialog_title;
                message = R.string.user_media_dialog_message;
                break;
            case QuotaPermission:
                allowPermissionList = "quota_allow_list";
                denyPermissionList = "quota_deny_list";
                title = R.string.quota_permission_dialog_title;
                message = R.string.quota_permission_dialog_message;
                break;
            default:
                break;
        }
        // The allow list is checked before the deny list, so an origin on both is allowed. A new
        // origin gets a dialog, recorded in pendingPrompts; with geolocation turned off the
        // listener is cancelled.
        if (allowPermission) {
            if (settingsManager.getStringSet(allowPermissionList).contains(origin)) {
                listener.onAllow();
            } else {
                if (settingsManager.getStringSet(denyPermissionList).contains(origin)) {
                    listener.onDeny();
                } else {
                    PermissionDialogFactory permissionFactory = new PermissionDialogFactory(
                            title, message, origin,
                            allowPermissionList, denyPermissionList,
                            isPrivacyPermission, listener);
                    pendingPrompts.add(new WeakReference<>(
                            new Pair<>(type, new Pair<>(origin, (DialogFactory) permissionFactory))
                    ));
                    onDialogRequested(permissionFactory);
                }
            }
        } else {
            listener.onCancel();
        }
    }

    @Override
    public void onAction(ContextMenuBuilder.MenuAction action, HitTestContext context) {
        switch (action) {
            // Downloads go through a confirmation dialog when the settings ask for a location;
            // otherwise they start directly, but only when DownloadUtils.hasFreeSpace(0L) passes.
            case SAVE_LINK:
                if (SettingsManager.getInstance().askDownloadLocation()) {
                    saveDownload(context.getLinkUrl(), context.getReferrerUrl(), context.getReferrerPolicy());
                } else if (DownloadUtils.hasFreeSpace(0L)) {
                    getTabController().loadUrlWithPolicy(null, false, context.getLinkUrl(), context.getReferrerUrl(), context.getReferrerPolicy(), false);
                }
                break;
            case SAVE_URL:
                if (SettingsManager.getInstance().askDownloadLocation()) {
                    saveDownload(context.getSrcUrl(), context.getReferrerUrl(), context.getReferrerPolicy());
                } else if (DownloadUtils.hasFreeSpace(0L)) {
                    getTabController().loadUrlWithPolicy(null, false, context.getSrcUrl(), context.getReferrerUrl(), context.getReferrerPolicy(), false);
                }
                break;
            case PASTE:
                Rect r = context.getHitRect();
                // The center of the hit rectangle is passed on; for example a rectangle from
                // (10,20) to (30,60) gives (20,40).
                getTabController().setViewportSize(r.centerX(), r.centerY());
                break;
            case SELECT_TEXT:
                Rect bounds = context.getHitRect();
                getTabController().setMargins(bounds.centerX(), bounds.centerY());
                break;
            case ADD_SEARCH_ENGINE:
                String url = context.getFormUrl();
                EventDispatcher.post(new AddSearchEngineEvent(url, getReferrer()));
                break;
            case COPY_LINK_ADDRESS:
                ClipboardUtils.setText(context.getLinkUrl());
                break;
            case OPEN_IN_NEW_TAB_BACKGROUND:
            case OPEN_IN_NEW_TAB:
                // Background opens post a FavoritesChangedEvent first; both variants open the link
                // as a Link-sourced tab.
                final boolean selected = action != ContextMenuBuilder.MenuAction.OPEN_IN_NEW_TAB_BACKGROUND;
                if (!selected) {
                    EventDispatcher.post(new FavoritesChangedEvent());
                }
                fragment.openInNewTab(this, selected, context.getLinkUrl(), BrowserController.OpenSource.Link);
                break;
            case SHARE_IMAGE:
                String desc = SystemUtil.getContext().getResources().getString(R.string.share_image_string);
                EventDispatcher.post(new FavoriteShareEvent(null, context.getSrcUrl(), desc));
                EventDispatcher.post(new ShareTabEvent("context_menu"));
                break;
            case OPEN_IMAGE:
                fragment.openUrlInNewTab(this, context.getSrcUrl(), BrowserController.OpenSource.Link, true);
                break;
            default:
                break;
        }
    }

    /**
     * Callers pass the hit context's referrer URL as contentDisposition, which goes to
     * loadUrlWithPolicy in the same position as on the direct download path. The download starts
     * only when the user confirms; the size is given as -1.
     */
    private void saveDownload(final String url, final String contentDisposition, final WebReferrerPolicy policy) {
        DownloadConfirmDialog.PositiveButtonListener callback = new DownloadConfirmDialog.PositiveButtonListener() {
            @Override
            public void onPositiveButtonClicked(String filename, boolean verified, boolean compressed) {
                getTabController().loadUrlWithPolicy(filename, verified, url, contentDisposition, policy, compressed);
            }
        };
        String filename = DownloadUtils.getFileNameFromUrl(url);
        EventDispatcher.post(new ShowFragmentOperation(new DownloadConfirmDialog(filename, -1L, callback),
                ShowFragmentOperation.Type.Add, FragmentTransaction.TRANSIT_FRAGMENT_OPEN));
    }

    private void fireCreateEvent() {
        EventDispatcher.post(new TabLoadEvent(this));
    }

    private void fireUrlEvent(String url) {
        // A null URL is posted every time; any other URL only when it differs from the last one
        // posted.
        if (url == null || !url.equals(lastPublishedUrl)) {
            lastPublishedUrl = url;
            EventDispatcher.post(new TextEvent(this, url));
        }
    }

    private void fireZoomEvent(double progress) {
        EventDispatcher.post(new TabZoomEvent(this, progress));
    }

    private void fireToggleEvent(boolean homePage) {
        EventDispatcher.post(new ToggleEvent(this, homePage));
    }

    private void fireResourceEvent(ResourceEventType type) {
        // The flag stays set until setThumbnail receives a bitmap.
        resourcePending = true;
        EventDispatcher.post(new TabResourceEvent(this, type));
    }

    private void setVisibleState(boolean visible) {
        if (!visible) {
            // navigationType is reset on every false call, even when visibility does not change;
            // the event is posted only on a change.
            navigationType = NavigationType.DEFAULT;
        }
        if (this.visible == visible) {
            return;
        }
        this.visible = visible;
        EventDispatcher.post(new TabVisibilityEvent(this, visible));
    }

    private void fireNightMode(boolean unused) {
        EventDispatcher.post(new ToggleAction(this, unused));
    }

    private void fireTextChanged(String text) {
        if (lastText == null || !lastText.equals(text)) {
            lastText = text;
            // The event carries whether the text is temporary (overrideText set) at posting time.
            EventDispatcher.post(new TextToggleEvent(this, text, overrideText != null));
        }
    }

    private void fireActiveEvent(boolean homePage) {
        if (!isLoaded()) {
            navigationType = NavigationType.DEFAULT;
        }
        // The flag passed in arrives as the event's second argument unchanged.
        EventDispatcher.post(new TabActiveEvent(this, homePage));
    }

    private void fireStopEvent() {
        // The tab's generic "stopped" notification posts a TabCreateEvent.
        EventDispatcher.post(new TabCreateEvent(this));
    }

    private void fireSubscription(Tab tab, CachableBitmap result) {
        // The event always names this tab; the tab argument is not read.
        EventDispatcher.post(new TabSubscription(this, result));
    }

    /**
     * Invalid entries are left out and the selected index shifts to match. With [valid, invalid,
     * valid] and entry 2 selected, two entries are kept and the index becomes 1. An invalid
     * selected entry lowers the index only while it is above 0: [invalid, invalid] with entry 1
     * selected gives no entries and index 0.
     */
    public NavigationSnapshot createSnapshot() {
        // getHistory is null when the restored list was dropped and no browser exists, so this
        // needs a browser or a kept list.
        PageList history = getHistory();
        NavigationSnapshot snapshot = new NavigationSnapshot();
        snapshot.entries = new ArrayList<>();
        final int selected = history.getSelectedIndex();
        snapshot.selectedIndex = selected;
        for (int i = 0; i < history.size(); ++i) {
            PageEntry entry = history.getEntry(i);
            if (entry.isValid()) {
                snapshot.entries.add(new NavigationSnapshot.SnapshotEntry(
                        entry.getTitle(), entry.getUrl(), entry.getDescription()));
            } else if (i < selected || (i == selected && snapshot.selectedIndex > 0)) {
                --snapshot.selectedIndex;
            }
        }
        // The extended fields come from the attached browser's history or, before one exists, from
        // the restored list.
        PageList list = navigator.getHistory();
        if (list instanceof ExtendedPageList) {
            ExtendedPageList extended = (ExtendedPageList) list;
            snapshot.indices = extended.getIndices();
            snapshot.readOnly = extended.isReadOnly();
        }
        return snapshot;
    }

    /**
     * A live view over the snapshot rather than a copy. Each entry's id is its position, and every
     * entry counts as valid.
     */
    private PageList createBrowserList(final NavigationSnapshot snapshot) {
        return new ExtendedPageList() {
            @Override
            public int size() {
                return snapshot.entries.size();
            }

            @Override
            public PageEntry getEntry(final int index) {
                NavigationSnapshot.SnapshotEntry entry = snapshot.entries.get(index);
                return new PageEntry() {
                    @Override
                    public String getUrl() {
                        return entry.url;
                    }

                    @Override
                    public String getTitle() {
                        return entry.title;
                    }

                    @Override
                    public String getDescription() {
                        return entry.description;
                    }

                    @Override
                    public int getId() {
                        return index;
                    }

                    @Override
                    public boolean isValid() {
                        return true;
                    }
                };
            }

            @Override
            public int getSelectedIndex() {
                return snapshot.selectedIndex;
            }

            @Override
            public int[] getIndices() {
                return snapshot.indices;
            }

            @Override
            public boolean isReadOnly() {
                return snapshot.readOnly;
            }
        };
    }

    @Override
    public boolean isUrlAllowed(String url) {
        return getTabController().isUrlAllowed(url);
    }

    @Override
    public boolean isFullscreen() {
        return getTabController().isFullscreen();
    }

    /**
     * Only user-gesture navigations are handled. The URL interceptor goes first. Otherwise a
     * temporary browser is attached if the type differs. When any temporary browser exists, the
     * URL is loaded there on the UI thread and true tells the caller it has been handled; false
     * lets the main browser continue.
     */
    @Override
    public boolean onBeforeUnload(final String url, boolean userGesture, boolean isRedirect) {
        if (!userGesture) {
            return false;
        }
        if (UrlInterceptor.getInstance().handleWebUrl(null, url)) {
            return true;
        }
        requestedUrl = url;
        navigateIfNeeded(url);
        if (proxyView != null) {
            final ProxyBrowserView view = proxyView;
            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.openUrl(url, OpenSource.UiLink);
                }
            });
            return true;
        }
        return false;
    }

    public ProxyBrowserView getActiveProxy() {
        // While a temporary browser exists, every command sent through here goes to it; otherwise
        // the main browser is used, and created if needed.
        return proxyView != null ? proxyView : getTabController();
    }

    /* The full browser type is used for every URL */
    private BrowserController.BrowserType browserTypeFor(String url) {
        return BrowserController.BrowserType.getFullBrowserType();
    }

    /* Switch to a browser compatible with the given url */
    private void switchToBrowserFor(String url) {
        BrowserController.BrowserType targetType = browserTypeFor(url);
        BrowserController.BrowserType type = getActiveProxy().getBrowserType();
        if (targetType != type) {
            ProxyBrowserView browser = fragment.createBrowser(targetType, url);
            PageList native_list = getTabController().getHistory();
            setProxy(browser);
            browser.setActiveTab(native_list, true);
        }
    }

    private void navigateIfNeeded(String url) {
        BrowserController.BrowserType type = browserTypeFor(url);
        BrowserController.BrowserType activeType = getActiveProxy().getBrowserType();
        // Since browserTypeFor gives the full type for every URL, a temporary browser is attached
        // only when the active browser is of another type.
        if (type != activeType) {
            attachProxy(type);
        }
    }

    /**
     * Any earlier temporary browser is dropped first. The new one starts with no URL, reports to a
     * fresh adapter, and receives a copy of the main history when that history is not empty.
     */
    private void attachProxy(BrowserController.BrowserType type) {
        if (proxyView != null) {
            discardProxy();
        }
        PageList list = getTabController().getHistory();
        proxyView = fragment.createBrowser(type, null);

        WebPageTab.TabCallbackAdapter adapter = new WebPageTab.TabCallbackAdapter();
        proxyView.setListener(adapter);
        if (list.size() > 0) {
            proxyView.setActiveTab(list, false);
        }
    }

    /**
     * A busy temporary browser stays temporary and false is returned. Otherwise it becomes the
     * main browser; when the tab is active, the active flags swap and the fragment is told. The
     * tab list is then updated and the old main browser released.
     */
    private boolean detachProxy() {
        if (proxyView != null && proxyView.isBusy()) {
            return false;
        }
        ProxyBrowserView proxy = getTabController();
        navigator.attachTab(proxyView);
        proxyView = null;
        if (isActive()) {
            proxy.setActive(false);
            getTabController().setActive(true);
            fragment.onActiveBrowserChanged(this);
        }
        onResumed();
        proxy.release();
        return true;
    }

    /**
     * Targets outside the history give null. For example, with entry 0 selected, delta -1 gives
     * index -1 and null.
     */
    private PageEntry entryAt(int delta) {
        PageList list = getTabController().getHistory();
        int targetIndex = list.getSelectedIndex() + delta;
        if (targetIndex < 0 || targetIndex >= list.size()) {
            return null;
        }
        PageList browserList = getTabController().getHistory();
        return browserList.getEntry(targetIndex);
    }

    /**
     * Needs a temporary browser; callers check proxyView first. The tab is also published as not
     * visible.
     */
    private void discardProxy() {
        proxyView.release();
        proxyView = null;
        setVisibleState(false);
    }

    /**
     * Only the target entry's browser type is settled here; the caller then moves the browser
     * itself.
     */
    private void navigateRelative(int delta) {
        PageEntry entry = entryAt(delta);
        if (entry != null) {
            navigateIfNeeded(entry.getTitle());
        }
    }

    public void handleBackKey(boolean touchBack) {
        fragment.handleBackKey(touchBack);
    }

    /** isSecure follows the current URL, so only the shown state is redrawn. */
    @Override
    public void onSecureChanged(boolean secure) {
        fragment.refreshUi();
    }

    @Override
    public boolean isClosable() {
        // Only the active tab is closable, and then only if other tabs exist or settings allow
        // closing the last tab.
        return active && (fragment.hasMultipleTabs() || SettingsManager.getInstance().isCloseLastTabAllowed());
    }

    @Override
    public void setToolbarVisibility(Tab.ToolbarVisibility visibility, boolean withScrolling) {
        navigator.getActiveTab().setToolbarVisibility(visibility, withScrolling);
    }

    @Override
    public boolean isPinned() {
        return shown;
    }

    @Override
    public void onShown() {
        shown = true;
    }

    @Override
    public void onHidden() {
        fragment.refreshUi();
    }

    @Override
    public boolean isAudible() {
        return getTabController().isAudible();
    }

    @Override
    public boolean isSelected() {
        // True when the current URL is a blank page.
        return UrlUtils.isBlankPage(currentUrl);
    }

    @Override
    public void onClosed() {
        // Posted only while the tab is not loading; it also sets resourcePending.
        if (!loaded) {
            fireResourceEvent(ResourceEventType.NewResourceArrived);
        }
    }

    @Override
    public void setOverlayView(View view) {
        fragment.setOverlayView(view);
    }

    @Override
    public void setContentView(View view) {
        fragment.setContentView(view);
    }

    @Override
    public Tab getNavigationState2() {
        return this;
    }

    /**
     * True only when every entry's title field (the page URL) is internal, so an empty snapshot
     * counts as restorable. The entry must be a NavigationSnapshot.
     */
    public static boolean isRestorable(Tab.TabEntry entry) {
        NavigationSnapshot snapshot = (NavigationSnapshot) entry;
        for (NavigationSnapshot.SnapshotEntry navEntry : snapshot.entries) {
            if (!UrlUtils.isInternalUrl(navEntry.title)) {
                return false;
            }
        }
        return true;
    }

    public boolean isResourcePending() {
        return resourcePending;
    }
}
