/*
 * Represents one browser tab, backed by a native OpTab and a Chromium ContentView. The manager
 * inflates it and sets its mode and window; attachContents then creates the tab in the default or
 * private browser context, builds a hidden content view and leaves the tab inactive.
 * setActive(true) puts the content view into its holder, makes it the shared render surface's
 * current content and shows it, and several operations (snapshots, pause/resume, action-bar
 * scrolling) act only while active. A cached ChromiumNavigationHistory is rebuilt after each call
 * that changes the native history. A crash view can cover the content, and snapshots and readiness
 * checks take it into account.
 */
package com.opera.android.browser.chromium;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.opera.android.ActionBar;
import com.opera.android.browser.BrowserContextMenu;
import com.opera.android.browser.BrowserDelegate;
import com.opera.android.browser.BrowserFragment;
import com.opera.android.browser.BrowserManager;
import com.opera.android.browser.BrowserMode;
import com.opera.android.browser.BrowserState;
import com.opera.android.browser.BrowserType;
import com.opera.android.browser.ContextMenuEvent;
import com.opera.android.browser.ExtendedBrowserDelegate;
import com.opera.android.browser.FrameCallback;
import com.opera.android.browser.HistoryEntry;
import com.opera.android.browser.NavigationHistory;
import com.opera.android.browser.PageState;
import com.opera.android.browser.ScreenshotMode;
import com.opera.android.browser.ScrollMode;
import com.opera.android.browser.SnapshotCallback;
import com.opera.android.browser.TabHost;
import com.opera.android.browser.UrlSource;
import com.opera.android.browser.dialog.PermissionType;
import com.opera.android.browser.view.BrowserView;
import com.opera.android.custom_views.OverScrollable;
import com.opera.android.favorites.FavoritesManager;
import com.opera.android.favorites.SavedPage;
import com.opera.android.op.GURL;
import com.opera.android.op.NavigationEntry;
import com.opera.android.op.OpCallback;
import com.opera.android.op.OpDelegate;
import com.opera.android.op.OpNavigationHistory;
import com.opera.android.op.OpTab;
import com.opera.android.op.OpURLFixerUpper;
import com.opera.android.op.Point;
import com.opera.android.op.ShellBrowserContext;
import com.opera.android.op.WebContents;
import com.opera.android.op.WebReferrerPolicy;
import com.opera.android.utilities.ViewAnimator;
import com.opera.android.utilities.ViewUtils;
import com.drarino.browser.R;

import org.chromium.content.browser.ContentView;
import org.chromium.content.browser.ContentViewRenderView;
import org.chromium.content.browser.LoadUrlParams;
import org.chromium.ui.WindowAndroid;

/**
 * The Android/Chromium specific implementation of {@link BrowserView}.
 */
public class ChromiumBrowserView extends FrameLayout implements BrowserView,
        OverScrollable, TabHost {

    /**
     * Last string passed to setUrl; findNext and findPrevious repeat the same content-view call
     * with it, changing only the flags.
     */
    private String lastUrl;
    OpTab tab;
    TabDelegate tabDelegate;

    BrowserMode mode;
    /**
     * True only between setActive(true) and setActive(false).
     */
    boolean active;
    boolean dragging = false;
    /**
     * touchStartHeight is captured at ACTION_DOWN and height is kept current by onSizeChanged;
     * onTouchEvent uses their difference to shift event coordinates.
     */
    private int touchStartHeight;
    private int height;

    ContentView contentView;
    private View crashView;
    ViewDelegate viewDelegate;
    boolean paused;
    /**
     * Consumed by onResume (while active) or setActive(true), each of which calls the content
     * view's f() and clears the flag.
     */
    boolean pendingRestore;
    PageState pageState;
    boolean hasPendingState;
    boolean hasContent;

    private BrowserDelegate browserDelegate;
    private NavigationHistory navigationHistory;
    private WindowAndroid window;

    private ActionBar actionBar;
    private ScrollMode actionBarBehavior;

    /**
     * Set by drawWhenReady. While it is non-null, further drawWhenReady calls return at once
     * without storing or answering their callback.
     */
    SnapshotCallback frameCallback;
    public ContentHelper contentHelper;

    public ChromiumBrowserView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    static ChromiumBrowserView fromTab(OpTab tab) {
        return (ChromiumBrowserView) tab.GetBrowserView();
    }

    private OpCallback createCallback(SnapshotCallback callback) {
        return new BitmapCallback(this, callback);
    }

    /**
     * Copies each entry into a new native history. Page IDs are the entry indexes and null titles
     * become empty strings; for example, three entries with current index 1 yield page IDs 0, 1
     * and 2 with current entry 1. The caller owns the result and must delete it, as restoreHistory
     * does.
     */
    private static OpNavigationHistory toNavigationHistory(NavigationHistory history) {
        OpNavigationHistory nativeHistory = new OpNavigationHistory();
        final int count = history.getEntryCount();
        for (int i = 0; i < count; ++i) {
            NavigationEntry nativeEntry = nativeHistory.AppendNewEntry();
            HistoryEntry entry = history.getEntry(i);
            nativeEntry.SetURL(new GURL(entry.getUrl()));
            nativeEntry.SetVirtualURL(new GURL(entry.getVirtualUrl()));
            nativeEntry.SetTitle(entry.getTitle() != null ? entry.getTitle() : "");
            nativeEntry.SetPageID(i);
        }
        nativeHistory.set_current_entry(history.getCurrentIndex());
        return nativeHistory;
    }

    /**
     * Only the three listed dialog types map; any other value throws IllegalArgumentException.
     */
    private static PermissionType convertDialogType(OpDelegate.DialogType type) {
        switch (type) {
            case FullscreenPermission:
                return PermissionType.FullscreenPermission;
            case QuotaPermission:
                return PermissionType.QuotaPermission;
            case GeolocationPermission:
                return PermissionType.GeolocationPermission;
            default:
                throw new IllegalArgumentException(
                        "No enum " + PermissionType.class + " with value " + type);
        }
    }

    private void requestFrame(SnapshotCallback callback) {
        // With no tab or an inactive tab, the request is dropped and the callback is never
        // invoked.
        if (tab != null && active)
            tab.RequestBitmap(getWidth(), getHeight(), createCallback(callback), true);
    }

    private void initTab(WebContents webContents) {
        final ShellBrowserContext browserContext;
        // An unknown mode trips the assertion; with assertions off it falls through to the default
        // browser context.
        switch (mode) {
            default:
                assert false;
            case Default:
                browserContext = ShellBrowserContext.GetDefaultBrowserContext();
                break;
            case Private:
                browserContext = ShellBrowserContext.GetPrivateBrowserContext();
                break;
        }
        tab = OpTab.Create(browserContext, webContents);
        tabDelegate = new TabDelegate(this);
        tab.SetDelegate(tabDelegate);
    }

    /**
     * Serves LoadingFinished snapshots for an inactive tab. It answers null right away when the
     * view has no root or the shared render surface has a zero width or height, for example before
     * its first layout. Otherwise it sizes the content to the render surface and to the fragment
     * container, then stores the callback to be answered later.
     */
    private void drawWhenReady(final SnapshotCallback callback) {
        if (frameCallback != null) return;
        if (getRootView() == null) {
            // nothing is visible yet
            callback.onResult(null);
            return;
        }
        final ContentViewRenderView contentViewRenderView =
                ChromiumBrowserManager.instance.getContentViewRenderView();
        int width = contentViewRenderView.getWidth();
        int height = contentViewRenderView.getHeight();
        if (width == 0 || height == 0) {
            callback.onResult(null);
            return;
        }
        contentView.getContentViewCore().e(width, height);
        final BrowserFragment fragment = getBrowserFragment();
        contentView.getContentViewCore().u();
        contentView.getContentViewCore().a(fragment.getContainer().getWidth(),
                                           fragment.getContainer().getHeight(), 0, 0);
        frameCallback = callback;
    }

    final void updateNavigationHistory() {
        // Wraps the tab's current native history. Callers re-run this after changing native
        // history so that getNavigationHistory reflects the change.
        navigationHistory = new ChromiumNavigationHistory(tab.GetNavigationHistory(), false);
    }

    /**
     * The content view starts hidden. actionBarBehavior is reset to null so that the next
     * setActionBarBehavior call is never skipped as a repeat.
     */
    private void createContentView() {
        long web_contents = WebContents.getCPtr(tab.GetWebContents());
        contentView = ContentView.a(getContext(), (int) web_contents, window, 1);
        contentView.setVisibility(GONE);
        contentView.k();
        contentView.setContentViewClient(new ContentClient(this));
        actionBarBehavior = null;
    }

    final SavedPage getSavedPage() {
        return FavoritesManager.getInstance().findByUrl(contentView.getUrl());
    }

    /**
     * Does nothing if the crash view is already shown. Otherwise it adds the crash view over the
     * content, resets the action bar offset to 0 and sets the delegate's progress to 0.
     */
    final void showCrashView() {
        if (crashView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            crashView = inflater.inflate(R.layout.chromium_tab_crash, null);
            addView(crashView);
            setActionBarVerticalOffset(0);
            getDelegate().setProgress(0.0);
        }
    }

    final void hideCrashView() {
        if (crashView != null) {
            removeView(crashView);
            crashView = null;
            contentView.getContentViewCore().a(true, true, false, false);
        }
    }

    /**
     * The action bar is looked up from the root view on the first call and cached; the scroll is
     * applied only while this tab is active.
     */
    final void setActionBarVerticalOffset(int value) {
        if (actionBar == null) {
            actionBar = (ActionBar) getRootView().findViewById(R.id.action_bar);
        }
        if (active) {
            actionBar.scrollBy(value);
        }
    }

    @Override
    public void onPause() {
        // The paused flag is recorded even when the tab is inactive, but the content view is
        // touched only when it is active.
        if (active) contentView.h();
        paused = true;
    }

    @Override
    public void onResume() {
        if (active) {
            contentView.i();
            if (pendingRestore) {
                contentView.f();
                pendingRestore = false;
            }
        }
        paused = false;
    }

    @Override
    public void onStop() {
        contentView.l();
    }

    @Override
    public void onDestroyView() {
        contentView.m();
    }

    @Override
    public void lockInput() {
        contentView.a(true);
    }

    @Override
    public void unlockInput() {
        contentView.a(false);
    }

    @Override
    public void updateWebkitPreferences() {
        if (tab != null) {
            tab.RequestUpdateWebkitPreferences();
        }
    }

    @Override
    public void onStartLoad() {
    }

    @Override
    public void exitFullscreen() {
        tab.ExitFullscreen();
    }

    @Override
    public void onContextMenuDismissed(ContextMenuEvent event) {
        if (event instanceof BrowserContextMenu) {
            contentView.setBrowserContextMenuShowing(false);
        }
    }

    @Override
    public void restoreHistory(NavigationHistory history, boolean active) {
        // Null or empty histories leave the tab unchanged. Otherwise the history is converted,
        // installed, the temporary native copy is deleted, and the cache is refreshed.
        if (history == null || history.getEntryCount() == 0) {
            return;
        }

        OpNavigationHistory nativeHistory = toNavigationHistory(history);
        tab.SetNavigationHistory(nativeHistory);
        nativeHistory.delete();
        updateNavigationHistory();
    }

    @Override
    public void restoreState(BrowserState browserState) {
        // The state must be a ChromiumNavigationHistory, such as one returned by
        // copyNavigationHistory; any other BrowserState throws ClassCastException here.
        tab.SetNavigationHistory(((ChromiumNavigationHistory) browserState).getNativeHistory());
        updateNavigationHistory();
    }

    @Override
    public void requestSnapshot(SnapshotCallback callback, ScreenshotMode mode) {
        // Cases are checked in order: a Lazy request goes to requestFrame, then a shown crash view
        // is captured as an Android view, then an active tab renders directly, then an inactive
        // tab in LoadingFinished mode waits in drawWhenReady, and anything else gets null.
        if (mode == ScreenshotMode.Lazy) {
            requestFrame(callback);
            return;
        }

        if (crashView != null) {
            // if crash notice is shown, fall back to Android native rendering
            ViewUtils.captureBitmap(crashView, callback);
            return;
        }

        if (tab != null && active) {
            tab.RequestBitmap(getWidth(), getHeight(), createCallback(callback), false);
        } else if (tab != null && mode == ScreenshotMode.LoadingFinished) {
            drawWhenReady(callback);
        } else {
            callback.onResult(null); // nothing is visible yet
        }
    }

    @Override
    public void requestFrameCallback(FrameCallback callback) {
        FrameCallbackAdapter adapter = new FrameCallbackAdapter(this, callback);
        // Requires an attached tab; the adapter relays the native frame notification to the
        // caller's FrameCallback.
        tab.RequestFrameCallback(adapter);
    }

    void attachContents(WebContents webContents) {
        initTab(webContents);
        createContentView();
        setActive(false);
    }

    @Override
    public void onSurfaceChanged(ViewAnimator animator) {
    }

    @Override
    public void addJavascriptInterface(Object object, String name) {
        assert contentView != null;
        assert object != null;
        assert !TextUtils.isEmpty(name);
        contentView.getContentViewCore().a(object, name);
    }

    @Override
    public void executeJavascript(String js) {
        assert js != null;
        // Do not allow executing JS outside an attached tab.
        ViewGroup tabview = (ViewGroup) getView().getParent();
        if (tabview != null) {
            // A missing scheme is added, so "alert(1)" becomes "javascript:alert(1)".
            if (!js.startsWith("javascript:")) {
                js = "javascript:" + js;
            }
            contentView.getContentViewCore().a(js, null);
        }
    }

    @Override
    public void loadUrl(String url, UrlSource source) {
        loadUrlWithType(url, source, null);
    }

    @Override
    public void loadUrlWithType(String url, UrlSource source, String extraHeader) {
        // A null URL is ignored. Other URLs are first normalised by the native fixer. The source
        // then selects the value given to params.a, and sources without a case keep the
        // LoadUrlParams default.
        if (url != null) {
            url = OpURLFixerUpper.FixupURL(url, "");
            LoadUrlParams params = new LoadUrlParams(url);
            switch (source) {
                default:
                    break;
                case News:
                case UiLink:
                    params.a(0);
                    break;
                case Typed:
                    params.a(33554433);
                    break;
                case SearchQuery:
                    params.a(33554437);
                    break;
                case Favorite:
                case Bookmark:
                case SavedPage:
                    params.a(2);
                    break;
                case History:
                    params.a(0);
                    break;
                case External:
                    params.a(0);
                    break;
                case Link:
                    params.a(0);
                    break;
            }
            contentView.a(params);
        }
    }

    @Override
    public void navigateTo(String url, String title) {
        // The history is refreshed first so that the parent tab id comes from the entry that is
        // current now. The new tab is opened through the delegate, using the referrer variant when
        // the delegate supports it, and the delegate's title and URL are then set to the target.
        updateNavigationHistory();
        int parentTabId = navigationHistory.getEntry(navigationHistory.getCurrentIndex())
                .getTabId();
        if (getDelegate() instanceof ExtendedBrowserDelegate) {
            ((ExtendedBrowserDelegate) getDelegate()).addTabWithReferrer(parentTabId, title, title,
                    null, url, false, false);
        } else {
            getDelegate().addTab(parentTabId, title, null, url, false, false);
        }
        getDelegate().setTitle(title);
        getDelegate().setUrl(url);
    }

    @Override
    public void saveUrl(String url, String origin, String src, WebReferrerPolicy referrorPolicy) {
        tab.SaveURL(url, new GURL(origin), new GURL(src), referrorPolicy);
    }

    @Override
    public boolean isContentReady() {
        return crashView == null && contentView.d();
    }

    @Override
    public boolean canScrollHorizontally(boolean forward) {
        if (contentView == null) return false;
        // Forward scrolling is possible until scroll x reaches content width minus view width. For
        // example, with content 1500 and view 1000, scroll x 500 gives false and 200 gives true.
        // Backward scrolling is possible whenever scroll x is not 0.
        return forward
                ? contentView.getContentScrollX() != contentView.getContentWidth() - getWidth()
                : contentView.getContentScrollX() != 0;
    }

    @Override
    public void scrollHorizontally(int amount) {
        contentView.a(amount);
    }

    @Override
    public void setUrl(String url) {
        lastUrl = url;
        // lastUrl is stored before the call so that findNext and findPrevious can reuse it.
        contentView.a(hashCode(), lastUrl, true, false, false);
    }

    @Override
    public void pruneForwardHistory() {
        // Drops the entries after the active one, then rebuilds the cache so it no longer lists
        // them.
        tab.PruneNavigationEntriesAfterActiveEntry();
        updateNavigationHistory();
    }

    @Override
    public void onScrollChanged(int y) {
    }

    @Override
    public void paste(int x, int y) {
        tab.Paste();
    }

    @Override
    public BrowserState copyNavigationHistory() {
        // Each call builds a new wrapper that is not kept in the navigationHistory cache.
        return new ChromiumNavigationHistory(tab.GetNavigationHistory(), true);
    }

    @Override
    public void selectWord(int x, int y) {
        tab.SelectWord(new Point(x, y));
    }

    @Override
    public int getBottomOverScroll() {
        return 0;
    }

    protected BrowserFragment getBrowserFragment() {
        // Assumes the context is a FragmentActivity whose layout holds browser_fragment; otherwise
        // the cast fails.
        return (BrowserFragment) ((FragmentActivity) getContext())
                .getSupportFragmentManager().findFragmentById(R.id.browser_fragment);
    }

    @Override
    public BrowserManager getBrowserManager() {
        return ChromiumBrowserManager.instance;
    }

    public ContentView getContentView() {
        return contentView;
    }

    public BrowserDelegate getDelegate() {
        return browserDelegate;
    }

    @Override
    public BrowserMode getMode() {
        return mode;
    }

    @Override
    public NavigationHistory getNavigationHistory() {
        // Built on first use when no history call has filled the cache yet.
        if (navigationHistory == null) updateNavigationHistory();
        return navigationHistory;
    }

    @Override
    public int getTopOverScroll() {
        return 0;
    }

    @Override
    public BrowserType getType() {
        return BrowserType.Chromium;
    }

    @Override
    public String getUrl() {
        return contentView.getUrl();
    }

    @Override
    public int getVerticalScrollPositionInScreenCoords() {
        return 0;
    }

    @Override
    public int getVerticalViewportOffset() {
        return 0;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onRelease() {
        contentView.g();
    }

    @Override
    public boolean isDefaultMode() {
        return this.mode == BrowserMode.Default;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-creating the crash view inflates it again so it picks up resources for the new
        // configuration.
        if (crashView != null) {
            hideCrashView();
            showCrashView();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Records the height at ACTION_DOWN and returns true for every event, so Android sends the
        // rest of each gesture to this view's onTouchEvent rather than to its children.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartHeight = getHeight();
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragging) {

                }
                break;
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        this.height = height;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // ACTION_UP clears dragging, and move events are consumed while dragging is set.
                dragging = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragging) return true;
                break;
        }
        // Compensate for the height change since the touch started.
        event.offsetLocation(0, touchStartHeight - height);
        return getContentView().onTouchEvent(event);
    }

    @Override
    public void pauseIfActive() {
        // Uses the same check that hasVideo reports.
        if (contentView.b()) contentView.e();
    }

    @Override
    public boolean hasVideo() {
        return contentView.b();
    }

    @Override
    public boolean isLoading() {
        return contentView.c();
    }

    @Override
    public void stopLoading() {
        contentView.a();
    }

    @Override
    public void restoreSavedPage() {
        SavedPage page = getSavedPage();
        // If a saved page exists for the current URL, it is loaded as a UiLink; otherwise the
        // content view's f() is called.
        if (page != null) {
            loadUrl(page.getUrl(), UrlSource.UiLink);
        } else {
            contentView.f();
        }
    }

    @Override
    public boolean savePage() {
        FavoritesManager favoritesManager = FavoritesManager.getInstance();
        SavedPage page = favoritesManager.createSavedPage(contentView.getTitle(),
                contentView.getUrl());
        if (page != null) {
            // When the write fails, the new saved-page record is deleted so that no empty entry
            // remains; a null record from createSavedPage returns false.
            boolean success = tab.GetWebContents().SavePage(page.getFilePath());
            if (!success) page.delete();
            return success;
        }
        return false;
    }

    @Override
    public boolean hasSavedPage() {
        return getSavedPage() != null;
    }

    @Override
    public void destroy() {
        // The delegate is cleared before the native tab is deleted. tab is then nulled, so a
        // second destroy skips the native part and still removes the view from its parent and from
        // the manager's set.
        if (tab != null) {
            tab.SetDelegate(null);
            tab.delete();
            tabDelegate = null;
            browserDelegate = null;
            tab = null;
        }
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) parent.removeView(this);
        ChromiumBrowserManager.instance.getChromiumBrowserViews().remove(this);
    }

    @Override
    public void findNext() {
        contentView.a(hashCode(), lastUrl, true, false, true);
    }

    @Override
    public void findPrevious() {
        contentView.a(hashCode(), lastUrl, false, false, true);
    }

    @Override
    public void clearFindResults() {
        contentView.a(ContentView.StopFindAction.CLEAR_SELECTION);
    }

    /**
     * Activation brings this view to the front and adds the content view to its holder on first
     * use. It makes the content view the shared render surface's current content, shows it, and
     * consumes pendingRestore. Deactivation hides both the content view and this view.
     */
    @Override
    public void setActive(boolean active) {
        this.active = active;
        if (active) {
            bringToFront();
            if (contentView.getParent() == null) {
                FrameLayout ll = (FrameLayout) findViewById(R.id.contentview_holder);
                ll.addView(contentView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            ChromiumBrowserManager.instance.getContentViewRenderView()
                    .setCurrentContentView(contentView);
            contentView.setVisibility(VISIBLE);
            setVisibility(VISIBLE);
            contentView.j();
            if (pendingRestore) {
                contentView.f();
                pendingRestore = false;
            }
        } else {
            contentView.k();
            contentView.setVisibility(GONE);
            setVisibility(GONE);
        }
    }

    @Override
    public void setBottomOverScroll(int value) {
        // The padding lives on the manager's shared container, so it applies to whichever tab is
        // rendering.
        ChromiumBrowserManager.instance.setBottomPadding(value);
    }

    @Override
    public void setDelegate(BrowserDelegate delegate) {
        this.browserDelegate = delegate;
    }

    public void setMode(BrowserMode mode) {
        // Must be called before attachContents, because initTab reads the mode when it creates the
        // tab.
        assert tab == null;
        this.mode = mode;
    }

    @Override
    public void setTopOverScroll(int value) { }

    @Override
    public void setVerticalPosition(int offset) {
    }

    @Override
    public void setVerticalViewportOffset(int offset) {
    }

    public void setWindow(WindowAndroid window) {
        this.window = window;
    }

    @Override
    public void setActionBarBehavior(ScrollMode behavior) {
        // Repeating the same behavior is skipped, except for SCROLL_IN_DEFAULT_SHOW, which is
        // always applied again. The null reset in createContentView makes the first call always
        // apply.
        if (behavior != ScrollMode.SCROLL_IN_DEFAULT_SHOW
                && behavior == this.actionBarBehavior) return;
        this.actionBarBehavior = behavior;
        boolean verticalScrollEnabled = false;
        boolean actionBarScrollEnabled = false;
        boolean actionBarShown = false;
        switch (behavior) {
            default:
                actionBarScrollEnabled = false;
                actionBarShown = false;
                verticalScrollEnabled = false;
                break;
            case ALWAYS_HIDE:
                actionBarScrollEnabled = false;
                actionBarShown = false;
                verticalScrollEnabled = true;
                break;
            case ALWAYS_SHOW:
                actionBarScrollEnabled = false;
                actionBarShown = true;
                verticalScrollEnabled = false;
                break;
            case SCROLL_IN_DEFAULT_SHOW:
                actionBarScrollEnabled = false;
                actionBarShown = true;
                verticalScrollEnabled = true;
                break;
            case SCROLL_IN:
                actionBarScrollEnabled = false;
                actionBarShown = true;
                verticalScrollEnabled = true;
                break;
            case SCROLL_IN_AT_TOP:
                actionBarScrollEnabled = true;
                actionBarShown = false;
                verticalScrollEnabled = true;
                break;
        }
        // The switch yields three flags; for example, SCROLL_IN_AT_TOP gives vertical scrolling
        // on, the bar hidden and bar scrolling on, while ALWAYS_SHOW gives only the bar shown.
        contentView.getContentViewCore().a(verticalScrollEnabled,
                actionBarShown, actionBarScrollEnabled, true);
    }

    @Override
    public boolean isSelectionActive() {
        return false;
    }

}
