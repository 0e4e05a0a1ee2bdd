/*
 * Manages one segment of a tab's navigation history, backed by its own ProxiedBrowserView. The
 * part is one of the entries the owning ProxyBrowserView keeps in its parts list, and it may serve
 * as the owner's current part or as its back or forward preload part. It acts as the view's
 * delegate: most callbacks reach the owner's delegate only when this part is current, while a back
 * preload part queues them with postWhenReady and calls owner.resetCurrent. It records the ids of
 * the navigation entries that belong to it and can keep a history snapshot while its view is
 * destroyed, replaying it into a new view through commitPendingHistory. History it hands out
 * carries entry ids made unique per part, and each view gets a WebKitJsCallback for page scripts,
 * with user scripts injected once per page load.
 */
package com.opera.android.browser;

import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;

import com.opera.android.EventDispatcher;
import com.opera.android.actionbar.ShowActionBarOperation;
import com.opera.android.adfilter.AdFilterManager;
import com.opera.android.browser.dialog.PermissionDialog;
import com.opera.android.browser.userjs.JsLoader;
import com.opera.android.browser.userjs.UserJsManager;
import com.opera.android.op.WebMediaPlayState;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;
import com.opera.android.utilities.WebViewUtils;
import com.drarino.browser.R;

import java.util.ArrayList;

import unnamed.FileChooser;

/**
 * A part of webview's navigation history
 */
class HistoryPart implements ProxiedBrowserView.Delegate {

    /**
     * Proxy whose parts list, current part and preload parts decide which role this part plays; it
     * is fixed for the part's lifetime.
     */
    final ProxyBrowserView owner;
    /**
     * Null once destroy has run; methods that touch the view directly, such as getView and
     * setTouchDisallowed, need it set.
     */
    ProxiedBrowserView browserView;
    private String pageTitle;
    /**
     * Cached history, kept while the view is gone or until it is replayed. Non-null is what
     * hasHistorySnapshot reports, and canGoBack, canGoForward and getCurrentUrl read it before the
     * view.
     */
    private NavigationHistory navigationHistory;

    /**
     * Holds the id of the current navigation entry, not a position, as set in onNavigationUpdated
     * and restoreHistory.
     */
    int historyIndex;
    /**
     * Unique per part, drawn from idCounter; makeUniqueId places it in the top bits of exported
     * entry ids.
     */
    final int id;
    private FrameLayout container;
    /**
     * Shared across all parts and pre-incremented, so the first part gets id 1.
     */
    private static int idCounter;
    String url;
    String faviconUrl;
    boolean internalUrl;
    boolean visible;
    boolean pendingFlag;
    /**
     * Set by onLoadFinished and cleared when the part goes to the background. While it is set on
     * the forward preload part, navigation updates are ignored.
     */
    boolean pendingLoad;
    double progress;
    boolean inBackground;
    private HistoryPart$WebKitJsCallback jsCallback;
    boolean shouldReload;
    String originalUrl;
    /**
     * Set by discard; it stops user-script injection and the posted new-part navigation in
     * shouldOverrideUrlLoading.
     */
    boolean closed;
    String statusText;
    /**
     * URL held by loadUrlOrDefer until isReadyToShow holds; flushPendingNavigation then preloads
     * it.
     */
    private String pendingUrl;
    /**
     * Carries the second argument of loadUrlOrDefer, which is passed on with pendingUrl to
     * owner.preloadUrl.
     */
    private String pendingTitle;
    boolean foreground;
    /**
     * IDs of the navigation entries that belong to this part.
     */
    private final ArrayList historyIds;
    /**
     * True once the part has committed or restored a navigation; before that, shouldLoadUrl lets
     * any URL load in place.
     */
    boolean hasNavigated;
    WebMediaPlayState mediaPlayState;
    /**
     * Runnables queued while this part is the back preload part. Null means none are queued, and
     * canUseBrowser stays false until runPendingActions clears the queue.
     */
    private ArrayList pendingActions;
    boolean active;
    /**
     * Cleared by destroy, so the next view gets the JS callback registered again.
     */
    private boolean jsCallbackRegistered;
    /**
     * Guard so that injectUserJs runs once per page; onPageReset and destroy reset it.
     */
    private boolean userScriptsInjected;
    /**
     * Resolved once when the class is initialized, so the activity must be available by the time
     * HistoryPart is first used.
     */
    private static final int actionBarHeight = SystemUtil.getActivity().getResources()
            .getDimensionPixelSize(R.dimen.action_bar_height);

    // --------------------------------------------------------------------------------------

    public HistoryPart(ProxyBrowserView owner) {
        this(owner, null);
    }

    // --------------------------------------------------------------------------------------

    public HistoryPart(ProxyBrowserView owner, String url) {
        progress = 0.0;
        jsCallback = null;
        shouldReload = false;
        id = ++idCounter;
        historyIds = new ArrayList();
        pendingActions = null;
        pendingUrl = null;
        pendingTitle = null;
        jsCallbackRegistered = false;
        userScriptsInjected = false;
        this.owner = owner;
        // Going through setUrl keeps internalUrl consistent with the starting URL.
        setUrl(url);
    }

    // --------------------------------------------------------------------------------------

    private void flushPendingLoad() {
        // Only a back preload part acts here, and not while the owner is transitioning; it asks
        // the owner to select its back preload part, which is this part.
        if (isPendingTab() && !owner.mTransitioning) {
            owner.onPartSelected(owner.backPreloadPart);
        }
    }

    // --------------------------------------------------------------------------------------

    private void clearSnapshot() {
        // When the cached history is a snapshot, its resources are released before it is
        // forgotten; plain histories are just dropped.
        if (navigationHistory instanceof ProxiedBrowserView.NavigationHistorySnapshot) {
            ((ProxiedBrowserView.NavigationHistorySnapshot) navigationHistory).release();
        }
        navigationHistory = null;
    }

    // --------------------------------------------------------------------------------------

    private boolean isReadyToShow() {
        // Preloading may start only when the owner enables it, this part is current, the current
        // part is the last in the parts list and there is no back or forward preload part.
        // Example: with three parts and the current part at index 2 this holds; at index 1 it does
        // not.
        return owner.preloadEnabled
                && isCurrent()
                && owner.parts.indexOf(owner.currentPart) == owner.parts.size() - 1
                && owner.backPreloadPart == null && owner.forwardPreloadPart == null;
    }

    // --------------------------------------------------------------------------------------

    private void injectUserJs() {
        // Only views that are JsLoaders can take scripts. The flag limits injection to once per
        // page until onPageReset or destroy clears it.
        if (browserView instanceof JsLoader && !userScriptsInjected) {
            userScriptsInjected = true;
            assert UserJsManager.getInstance() != null;
            // Falls back to the view's URL when the part has not recorded one yet.
            String pageUrl = TextUtils.isEmpty(url) ? browserView.getUrl() : url;
            UserJsManager.getInstance().injectScript((JsLoader) browserView,
                    pageUrl);
            // The night-mode script is re-sent after injection with false as its argument;
            // applyNightMode explains what the setting still decides.
            disableNightMode();
        }
    }

    // --------------------------------------------------------------------------------------

    private void loadHistoryIds(NavigationHistory history) {
        // Rebuilds the id list from scratch so that it matches the given history exactly;
        // onNavigationUpdated uses the list to tell whether an entry belongs to this part.
        historyIds.clear();
        int count = history.getCount();
        for (int i = 0; i < count; ++i) {
            historyIds.add(Integer.valueOf(history.getEntry(i).getId()));
        }
    }

    // --------------------------------------------------------------------------------------

    private void navigateByOffset2(final int delta) {
        // Works only on cached history and moves the current index without touching a view; the
        // entries themselves are shared with the old history object.
        assert navigationHistory != null;
        if (delta == 0) {
            return;
        }
        final NavigationHistory history = navigationHistory;
        final int size = history.getCount();
        if (size == 0) {
            return;
        }
        // The target index is clamped into the history. Example: 5 entries at index 1 with delta
        // -3 gives -2, clamped to 0; delta 10 gives 11, clamped to 4.
        int offset = history.getCurrentIndex() + delta;
        if (offset < 0) {
            offset = 0;
        } else if (offset >= size) {
            offset = size - 1;
        }
        final int current = offset;
        // setNavigationHistory also sets url and pageTitle from the entry at the new index.
        setNavigationHistory(new NavigationHistory() {

            @Override
            public int getCount() {
                return size;
            }

            @Override
            public NavigationEntry getEntry(int i) {
                return history.getEntry(i);
            }

            @Override
            public int getCurrentIndex() {
                return current;
            }
        });
    }

    // --------------------------------------------------------------------------------------

    private void registerJsCallback(boolean force) {
        // Without force, the callback is registered once per view; restoreHistory forces a fresh
        // one. Nothing happens while there is no view.
        if ((force || !jsCallbackRegistered) && browserView != null) {
            if (jsCallback != null) {
                // Drops runnables the old callback still has queued, so they cannot act after it
                // is replaced.
                jsCallback.clearPending();
            }
            jsCallback = new HistoryPart$WebKitJsCallback(this);
            // Page scripts reach the callback's methods under this name.
            browserView.addJavascriptInterface(jsCallback, "OperaCallback");
            jsCallbackRegistered = true;
        }
    }

    // --------------------------------------------------------------------------------------

    final void applyTopMargin(boolean isInFullscreen) {
        // Only web views shown under an overlaid action bar carry a top margin, so internal pages,
        // empty containers and non-overlay layouts are left alone. Fullscreen sets the margin to
        // 0; otherwise it is the action bar height.
        if (container == null || container.getChildCount() <= 0
                || isInternalUrl() || !WebViewUtils.actionBarOverlay) {
            return;
        }
        assert container instanceof FrameLayout;
        // Child 0 is taken as the web view, which is the order in which attachViewToContainer adds
        // it before the placeholder.
        final View webView = container.getChildAt(0);
        final ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) webView
                .getLayoutParams();
        param.topMargin = isInFullscreen ? 0 : actionBarHeight;
        webView.setLayoutParams(param);
    }

    // --------------------------------------------------------------------------------------

    public boolean canUseBrowser() {
        // The view may be used only once it exists and has initialized, and only when no queued
        // delegate actions remain.
        return pendingActions == null && browserView != null
                && browserView.isInitialized();
    }

    // --------------------------------------------------------------------------------------

    String getStatusText() {
        return statusText;
    }

    // --------------------------------------------------------------------------------------

    ViewGroup getContainer() {
        // Created lazily. Its tag mirrors the part's active state (false here, later set by
        // setActive), and attachViewToContainer reads it to avoid taking a view out of an active
        // container.
        if (container == null) {
            container = new FrameLayout(SystemUtil.getContext());
            container.setTag(false);
        }
        return container;
    }

    // --------------------------------------------------------------------------------------

    boolean hasAttachedView() {
        // True when the view exists and is currently inside some parent, not necessarily this
        // part's container.
        return browserView != null && browserView.getView() != null
                && browserView.getView().getParent() != null;
    }

    // --------------------------------------------------------------------------------------

    void attachViewToContainer() {

        // Moves the web view into this part's container unless it is already there. If another
        // container holds the view and that container's tag is true, meaning its part is active,
        // the view is left where it is. In overlay mode the view gets a top margin below a
        // placeholder bar; otherwise any placeholder is removed and the view fills the container.
        final View webView = browserView.getView();
        final ViewGroup container = getContainer();
        final ViewGroup viewParent = (ViewGroup) webView.getParent();
        if (viewParent != container) {
            if (viewParent != null) {
                Object tag = viewParent.getTag();
                // A null tag counts as inactive, so the view is removed from that parent.
                if (tag != null && (Boolean) tag) {
                    return;
                } else {
                    viewParent.removeView(webView);
                }
            }
            if (owner.viewPager.isShown() && WebViewUtils.actionBarOverlay && !isInternalUrl()) {
                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                param.topMargin = actionBarHeight;
                container
                        .addView(webView, param);
                // The placeholder is added at most once per container and is found by its tag.
                if (container.findViewWithTag("action_bar_bg") == null) {
                    final LayoutInflater inflater = LayoutInflater
                            .from(SystemUtil.getContext());
                    View bg = inflater.inflate(R.layout.title_bar_place_holder,
                            null);
                    bg.setTag("action_bar_bg");
                    container.addView(bg, ViewGroup.LayoutParams.MATCH_PARENT, actionBarHeight);
                }
            } else {
                View v = container.findViewWithTag("action_bar_bg");
                if (v != null) {
                    container.removeView(v);
                }
                container.addView(webView);
            }
        }
    }

    // --------------------------------------------------------------------------------------

    void detachView() {
        // Dropping the container means the next getContainer call builds a new, inactive one.
        if (container != null && browserView != null) {
            container.removeView(browserView.getView());
            container = null;
        }
    }

    // --------------------------------------------------------------------------------------

    public String getPageTitle() {
        return pageTitle;
    }

    // --------------------------------------------------------------------------------------

    public boolean isViewReady() {
        return browserView != null && browserView.isReady();
    }

    // --------------------------------------------------------------------------------------

    /**
     * Implement {@link ProxiedBrowserView.Delegate}
     */

    @Override
    public void onPageReset() {
        // Lets user scripts be injected again for the new page.
        userScriptsInjected = false;
    }

    // --------------------------------------------------------------------------------------

    int makeUniqueId(int id) {
        // Packs the part id into the top 8 bits, with the low 24 bits of the entry id below it.
        // Example: part 2 with entry 5 gives (2 << 24) + 5 = 33554437; entry 0x1000005 keeps only
        // 5.
        return (this.id << 24) + (id & 0xFFFFFF);
    }

    // --------------------------------------------------------------------------------------

    int distanceTo(HistoryPart part) {
        // Returns -1 when the target is not in the owner's parts list.
        int dest = owner.parts.indexOf(part);
        if (dest < 0) {
            return -1;
        }
        int src = owner.parts.indexOf(this);
        //Check this is a cached part
        if (src < 0) {
            // A part missing from the list is treated as sitting just after the current part.
            // Example: with parts [A, B, C] and B current, src is 2, so the distance to A is 2.
            src = owner.parts.indexOf(owner.currentPart) + 1;
        }
        return Math.abs(dest - src);
    }

    // --------------------------------------------------------------------------------------

    @Override
    public void onUpdate() {
        // Updates from the back preload part are forwarded as well as those from the current part.
        if (isCurrent() || isPendingTab()) {
            owner.delegate.onUpdate();
        }
    }

    @Override
    public void onProgressChanged(double progress) {
        this.progress = progress;
        // Falls back to the view's URL when none is recorded, so the file-URL check still has
        // something to test.
        final String urlString = TextUtils.isEmpty(url) ? browserView.getUrl()
                : url;
        // Inject user scripts once loading is under way, except on local files and closed parts
        if (!URLUtil.isFileUrl(urlString) && !closed && progress >= 0.2) {
            injectUserJs();
        }
        // Progress is reported to the owner for every part, current or not.
        owner.onPartScrolled(this, progress);
    }

    // --------------------------------------------------------------------------------------

    @Override
    public void onViewportChanged(int width, int height, int minWidth, int minHeight,
            float density, float minScale, int inidicatorHeight, int screenH) {
        if (isCurrent()) {
            owner.delegate.onViewportChanged(width, height, minWidth, minHeight, density,
                    minScale, inidicatorHeight, screenH);
        }
    }

    // --------------------------------------------------------------------------------------

    @Override
    public void onNavigationUpdated(int historyId, String originalUrl, String url,
            String faviconUrl, String pageTitle, boolean internalUrl, boolean foreground) {
        // After a forward preload part has finished loading, its navigation updates are ignored
        // while pendingLoad stays set; setInBackground(true) clears it.
        if (isPreloading() && pendingLoad) {
            return;
        }
        // An unseen entry id means the view's history changed. For a current part in the
        // foreground, the owner first drops the parts after this one, then the id list is rebuilt
        // from the view. An empty list just takes the first id.
        if (!historyIds.isEmpty()) {
            if (!historyIds.contains(Integer.valueOf(historyId))) {
                if (isCurrent() && foreground) {
                    owner.trimPartsAfter(this);
                }
                loadHistoryIds(browserView.getNavigationHistory());
            }
        } else {
            historyIds.add(Integer.valueOf(historyId));
        }
        this.historyIndex = historyId;
        setUrl(url);
        this.originalUrl = originalUrl;
        // An empty title keeps the previous one.
        if (!TextUtils.isEmpty(pageTitle)) {
            this.pageTitle = pageTitle;
        }
        this.faviconUrl = faviconUrl;
        this.internalUrl = internalUrl;
        this.foreground = foreground;
        if (isCurrent()) {
            // Reported with the part-unique id so the delegate can tell entries of different parts
            // apart.
            int uniqueIndex = makeUniqueId(this.historyIndex);
            owner.delegate.onNoop(uniqueIndex, getCurrentUrl(),
                    this.faviconUrl, getPageTitle(),
                    this.internalUrl, this.foreground);
        }
        hasNavigated = true;
        // Each committed navigation makes sure the view has the JS callback and the page has user
        // scripts.
        registerJsCallback(false);
        injectUserJs();
    }

    // --------------------------------------------------------------------------------------

    @Override
    public void onNoop(final int id, final String url, final String faviconUrl,
            final String title, final boolean internalUrl, final boolean foreground) {
        // Not expected to be called on a part; the assertion flags the call when assertions are
        // enabled.
        assert false;
    }

    // --------------------------------------------------------------------------------------

    @Override
    public void onJsAlert(final BrowserView.JsDialogRequestResultReceiver handler,
            final boolean disableSuppression, final String originatingUrl, final String message) {
        // For a back preload part, the alert is queued for the owner's delegate and the owner
        // resets its current part; the queue waits until runPendingActions runs it. For the
        // current part, the alert goes straight through. Any other part answers false at once.
        if (isPendingTab()) {
            postWhenReady(new Runnable() {
                @Override
                public void run() {
                    owner.delegate.onJsAlert(handler, disableSuppression, originatingUrl, message);
                }
            });
            owner.resetCurrent();
        } else if (isCurrent()) {
            owner.delegate.onJsAlert(handler, disableSuppression, originatingUrl, message);
        } else {
            assert false;
            handler.onResult(false);
        }
    }

    // --------------------------------------------------------------------------------------

    @Override
    public void onJsConfirm(final BrowserView.JsDialogRequestResultReceiver handler,
            final boolean disableSuppression, final String originatingUrl, final String message,
            final String toSuppress) {
        // Same routing as onJsAlert: queued for a back preload part, forwarded for the current
        // part, answered false otherwise.
        if (isPendingTab()) {
            postWhenReady(new Runnable() {
                @Override
                public void run() {
                    owner.delegate.onJsConfirm(handler, disableSuppression, originatingUrl, message,
                            toSuppress);
                }
            });
            owner.resetCurrent();
        } else if (isCurrent()) {
            owner.delegate.onJsConfirm(handler, disableSuppression, originatingUrl, message,
                    toSuppress);
        } else {
            assert false;
            handler.onResult(false);
        }
    }

    // --------------------------------------------------------------------------------------

    @Override
    public void onJsPrompt(final BrowserView.JsDialogRequestResultReceiver handler,
            final boolean disableSuppression, final String message, final boolean bUnknownGroup) {
        // Same routing as onJsAlert.
        if (isPendingTab()) {
            postWhenReady(new Runnable() {
                @Override
                public void run() {
                    owner.delegate.onJsPrompt(handler, disableSuppression, message, bUnknownGroup);
                }
            });
            owner.resetCurrent();
        } else if (isCurrent()) {
            owner.delegate.onJsPrompt(handler, disableSuppression, message, bUnknownGroup);
        } else {
            assert false;
            handler.onResult(false);
        }
    }

    // --------------------------------------------------------------------------------------

    @Override
    public void attachNewView(final BrowserView wv, final boolean toTab) {
        // The new view gets its own part with this owner. A back preload part queues a proxy built
        // around that part, while the current part builds a proxy from the view alone.
        final HistoryPart part = new HistoryPart(owner);
        part.setBrowserView((ProxiedBrowserView) wv);
        if (isPendingTab()) {
            postWhenReady(new Runnable() {
                @Override
                public void run() {
                    owner.delegate.attachNewView(new ProxyBrowserView(owner.manager,
                            (ProxiedBrowserView) wv, part), toTab);
                }
            });
            owner.resetCurrent();
        } else if (isCurrent()) {
            owner.delegate.attachNewView(new ProxyBrowserView(owner.manager,
                    (ProxiedBrowserView) wv), toTab);
        } else {
            assert false;
        }
    }

    // --------------------------------------------------------------------------------------

    @Override
    public void onDialogRequest(final DialogRequest request) {
        if (isPendingTab()) {
            postWhenReady(new Runnable() {
                @Override
                public void run() {
                    owner.delegate.onDialogRequest(request);
                }
            });
            owner.resetCurrent();
        } else if (isCurrent()) {
            owner.delegate.onDialogRequest(request);
        } else {
            assert false;
            request.cancel();
        }
    }

    // --------------------------------------------------------------------------------------

    void setNavigationHistory(NavigationHistory history) {
        // A null or empty history clears the cache. Otherwise url and pageTitle follow the entry
        // at the current index, which must be valid.
        if (history == null || history.getCount() <= 0) {
            navigationHistory = null;
        } else {
            navigationHistory = history;
            NavigationEntry current = history
                    .getEntry(history.getCurrentIndex());
            setUrl(current.getUrl());
            pageTitle = current.getTitle();
        }
    }

    // --------------------------------------------------------------------------------------

    @Override
    public void onHistoryChanged(NavigationHistory lastHistory, NavigationHistory curHistory) {
    }

    // --------------------------------------------------------------------------------------

    void restoreHistory(NavigationHistory history, boolean pruneInBackground) {
        // Needs a live view, and is skipped for null or empty histories and for histories with a
        // negative index. Both paths leave historyIndex as the id of the restored current entry
        // and reload historyIds from the view's copy.
        if (history != null && history.getCount() > 0 && history.getCurrentIndex() >= 0) {
            NavigationEntry current = history.getEntry(history.getCurrentIndex());
            setUrl(current.getUrl());
            pageTitle = current.getTitle();
            // A snapshot is restored as a whole, the delegate is told of the change with ids made
            // part-unique, and the snapshot is released once used.
            if (history instanceof ProxiedBrowserView.NavigationHistorySnapshot) {
                ProxiedBrowserView.NavigationHistorySnapshot snapshot = (ProxiedBrowserView.NavigationHistorySnapshot) history;
                browserView.restoreSnapshot(snapshot);
                NavigationHistory copy = browserView.getNavigationHistory();
                historyIndex = copy.getEntry(copy.getCurrentIndex()).getId();
                owner.delegate.onHistoryChanged(history, new HistoryPart$PartNavigationHistory(this, copy));
                snapshot.release();
                loadHistoryIds(copy);
            } else {
                // Plain histories go through the view's restore, with pruneInBackground passed on.
                browserView.restoreNavigationHistory(history, pruneInBackground);
                NavigationHistory copy = browserView.getNavigationHistory();
                historyIndex = copy.getEntry(copy.getCurrentIndex()).getId();
                loadHistoryIds(copy);
            }
            hasNavigated = true;
            // Forced so the restored view gets a fresh JS callback even if one was registered
            // before.
            registerJsCallback(true);
        }
    }

    // --------------------------------------------------------------------------------------

    public void setBrowserView(ProxiedBrowserView webView) {
        // Makes this part the view's delegate, registers the JS callback and replays any cached
        // history into the new view.
        browserView = webView;
        browserView.setDelegate(this);
        registerJsCallback(false);
        commitPendingHistory();
    }

    // --------------------------------------------------------------------------------------

    @Override
    public void onTextSelection(final TextSelectionContextMenuInfo info) {

        if (isCurrent()) {
            owner.delegate.onTextSelection(info);
        } else {
            assert false;
        }
    }

    // --------------------------------------------------------------------------------------

    @Override
    public void onPermissionRequest(final PermissionDialog.PermissionType type,
            final String origin) {
        // Same routing as the other requests; nothing is sent from other parts.
        if (isPendingTab()) {
            postWhenReady(new Runnable() {
                @Override
                public void run() {
                    owner.delegate.onPermissionRequest(type, origin);
                }
            });
            owner.resetCurrent();
        } else if (isCurrent()) {
            owner.delegate.onPermissionRequest(type, origin);
        } else {
            assert false;
        }
    }

    // --------------------------------------------------------------------------------------

    @Override
    public void onPermissionRequestListener(final PermissionDialog.PermissionType type,
            final String origin, final PermissionDialog.Listener listener) {
        // Same routing; the queued runnable reaches the delegate through owner.getDelegate() when
        // it runs.
        if (isPendingTab()) {
            postWhenReady(new Runnable() {
                @Override
                public void run() {
                    owner.getDelegate().onPermissionRequestListener(type, origin, listener);
                }
            });
            owner.resetCurrent();
        } else if (isCurrent()) {
            owner.delegate.onPermissionRequestListener(type, origin, listener);
        } else {
            assert false;
            // Other parts cancel through the listener.
            listener.onCancel();
        }
    }

    // --------------------------------------------------------------------------------------

    @Override
    public void onMediaPlayStateChanged(final WebMediaPlayState mediaPlayState) {
        if (isCurrent()) {
            owner.delegate.onMediaPlayStateChanged(mediaPlayState);
        }
    }

    // --------------------------------------------------------------------------------------

    void postWhenReady(Runnable runnable) {
        // Appends to a lazily created queue; runPendingActions runs the actions in order.
        assert runnable != null;
        if (pendingActions == null) {
            pendingActions = new ArrayList();
        }
        pendingActions.add(runnable);
    }

    // --------------------------------------------------------------------------------------

    @Override
    public void onStatusChanged(final String text) {
        // The text is stored for getStatusText on every part. It is forwarded only from the
        // current or back preload part, and only while the owner has a delegate.
        statusText = text;
        if (isCurrent() || isPendingTab()) {
            if (owner.delegate != null) {
                owner.delegate.onStatusChanged(text);
            }
        }
    }

    // --------------------------------------------------------------------------------------

    public void loadUrlOrDefer(String url, String backupUrl) {
        // Preloads at once when isReadyToShow holds. Otherwise only the latest URL pair is kept,
        // replacing any earlier one, for flushPendingNavigation.
        if (isReadyToShow()) {
            owner.preloadUrl(url, backupUrl);
        } else {
            pendingUrl = url;
            pendingTitle = backupUrl;
        }
    }

    // --------------------------------------------------------------------------------------

    @Override
    public void onFileChooser(final String acceptTypes, final String capture,
            final FileChooser.ScriptResultCallback handler) {
        // Same routing; other parts answer with no file.
        if (isPendingTab()) {
            postWhenReady(new Runnable() {
                @Override
                public void run() {
                    owner.delegate.onFileChooser(acceptTypes, capture, handler);
                }
            });
            owner.resetCurrent();
        } else if (isCurrent()) {
            owner.delegate.onFileChooser(acceptTypes, capture, handler);
        } else {
            assert false;
            handler.onResult(false, null);
        }
    }

    // --------------------------------------------------------------------------------------

    @Override
    public void setInBackground(boolean background) {
        // Going to the background resets progress and pendingLoad. Coming forward clears the
        // owner's navigation flags and saves the ad-block count before the role-specific handling
        // below.
        this.inBackground = background;
        if (background) {
            //Reset
            progress = 0.0;
            pendingLoad = false;
        } else {
            owner.navigatedBack = false;
            owner.navigated = false;
            owner.navigatedForward = false;
            AdFilterManager.getInstance().saveBlockCount();
        }
        // A back preload part coming forward makes the owner reset its current part; going to the
        // background, it tells the delegate so.
        if (isPendingTab()) {
            if (!background) {
                owner.resetCurrent();
            } else {
                owner.delegate.setInBackground(true);
            }
        } else if (isCurrent()) {
            // The current part forwards its state only while there is no back preload part.
            if (owner.backPreloadPart == null) {
                owner.delegate.setInBackground(background);
            }
        } else {
            if (!background) {
                // Any other part coming forward calls the page's preload hook if the page defines
                // one; a forward preload part then reports onPreloadFinished.
                String script = "javascript:if('__opera__preload' in window){ __opera__preload.onPageLoadedInBackground();}";
                evaluateJs(script);
                if (isPreloading()) {
                    onPreloadFinished();
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------

    @Override
    public boolean onContextMenu(BrowserContextMenuInfo info) {
        // A back preload part first asks the owner to select it; the menu is then handled only if
        // this part is current.
        flushPendingLoad();
        boolean handled;
        if (isCurrent()) {
            handled = owner.delegate.onContextMenu(info);
        } else {
            assert false;
            handled = false;
        }
        return handled;
    }

    // --------------------------------------------------------------------------------------

    @Override
    public boolean shouldOverrideUrlLoading(final String url, boolean fromUser, boolean userGesture) {
        // One-shot flag set by the script callback's setOpenInNewTab. The first check after it is
        // set clears it and returns false, letting the view load the URL.
        if (owner.paused) {
            owner.paused = false;
            return false;
        }
        // Returning true keeps the view from loading; all loads are held back while the owner
        // transitions with the pager shown.
        if (owner.mTransitioning && owner.viewPager.isShown()) {
            return true;
        } else {
            // A forward preload part always loads in place, while other parts that are neither
            // current nor back preload never load.
            if (!isPreloading()) {
                if (isCurrent() || isPendingTab()) {
                    if (owner.delegate.shouldOverrideUrlLoading(url, fromUser, userGesture)) {
                        return true;
                    }
                    // Link loads that the delegate did not take, flagged fromUser without a user
                    // gesture, are checked against shouldLoadUrl; URLs this part may not load are
                    // opened elsewhere.
                    if (fromUser && !userGesture) {
                        owner.navigated = true;
                        if (!shouldLoadUrl(url)) {
                            // Posted to the calling thread's looper so it runs after this callback
                            // returns, and closed is checked again then. A URL matching the
                            // forward preload part's original URL shows that preload, marked for
                            // reload. Any other URL opens in a new part, with this part's URL
                            // passed along, and the action bar is shown.
                            new Handler().post(new Runnable() {
                                public void run() {
                                    if (!closed) {
                                        if (owner.forwardPreloadPart != null
                                                && UrlUtils.isSameUrl(url,
                                                        owner.forwardPreloadPart.originalUrl)) {
                                            owner.forwardPreloadPart.shouldReload = true;
                                            owner.showForwardPreload();
                                        } else {
                                            owner.openUrlInNewPart(url, Browser.UrlOrigin.UiLink,
                                                    HistoryPart.this.url);
                                            EventDispatcher
                                                    .post(new ShowActionBarOperation(null, false));
                                        }
                                    }
                                }
                            });
                            // Marks the owner busy and stops this view's load.
                            owner.idle = false;
                            return true;
                        }
                    }
                } else {
                    return true;
                }
            }
            return false;
        }
    }

    // --------------------------------------------------------------------------------------

    @Override
    public void onCloseWindow() {
        // Same routing as the dialogs, with nothing sent from other parts.
        if (isPendingTab()) {
            postWhenReady(new Runnable() {
                @Override
                public void run() {
                    owner.delegate.onCloseWindow();
                }
            });
            owner.resetCurrent();
        } else if (isCurrent()) {
            owner.delegate.onCloseWindow();
        } else {
            assert false;
        }
    }

    // --------------------------------------------------------------------------------------

    public void navigateByOffset(int offset) {
        // With cached history, the index moves in the cache and is then replayed: into a freshly
        // loaded view if none exists, or into the existing view through commitPendingHistory.
        // Without a cache the live view navigates, and the owner's part flags are refreshed.
        if (navigationHistory != null) {
            navigateByOffset2(offset);
            if (browserView == null) {
                owner.loadPartView(this, false);
                attachViewToContainer();
            } else {
                commitPendingHistory();
            }
        } else {
            // A zero offset does nothing unless the page is internal; in that case the view is
            // re-attached and the part is marked as navigated.
            if (offset != 0) {
                browserView.goBackOrForward(offset);
            } else if (isInternalUrl()) {
                attachViewToContainer();
                browserView.goBackOrForward(offset);
                hasNavigated = true;
            }
            owner.updatePartFlags();
        }
    }

    // --------------------------------------------------------------------------------------

    @Override
    public void onJsBeforeUnload(final BrowserView.JsDialogRequestResultReceiver handler,
            final boolean disableSuppression, final String originatingUrl, final String message) {
        // Same routing as onJsAlert.
        if (isPendingTab()) {
            postWhenReady(new Runnable() {
                @Override
                public void run() {
                    owner.delegate
                            .onJsBeforeUnload(handler, disableSuppression, originatingUrl, message);
                }
            });
            owner.resetCurrent();
        } else if (isCurrent()) {
            owner.delegate.onJsBeforeUnload(handler, disableSuppression, originatingUrl, message);
        } else {
            assert false;
            handler.onResult(false);
        }
    }

    // --------------------------------------------------------------------------------------

    @Override
    public void onDialogDismiss(final DialogRequest request) {
        if (isPendingTab()) {
            postWhenReady(new Runnable() {
                @Override
                public void run() {
                    owner.delegate.onDialogDismiss(request);
                }
            });
            owner.resetCurrent();
        } else if (isCurrent()) {
            owner.delegate.onDialogDismiss(request);
        } else {
            assert false;
        }
    }

    // --------------------------------------------------------------------------------------

    void setUrl(String url) {
        // Keeps internalUrl in step with the URL; onNavigationUpdated may then override it with
        // the view's own flag.
        this.url = url;
        this.internalUrl = UrlUtils.isInternalUrl(url);
    }

    // --------------------------------------------------------------------------------------

    @Override
    public void setLoading(boolean value) {
        // visible tracks the loading state on every part, but only the current part forwards it.
        visible = value;
        if (isCurrent()) {
            owner.delegate.setLoading(value);
        }
    }

    // --------------------------------------------------------------------------------------

    @Override
    public void onStop() {
        if (isPendingTab()) {
            postWhenReady(new Runnable() {
                @Override
                public void run() {
                    owner.delegate.onStop();
                }
            });
            owner.resetCurrent();
        } else if (isCurrent()) {
            owner.delegate.onStop();
        } else {
            assert false;
        }
    }

    // --------------------------------------------------------------------------------------

    @Override
    public void setPageTitle(final String title) {
        // Compares by reference and then by equals, so two nulls or equal strings skip the update.
        // Example: null to "a" updates; "a" to an equal "a" does not.
        if (title != pageTitle && (title == null || !title.equals(pageTitle))) {
            pageTitle = title;
            // Unlike the other queued requests, a title change does not make the owner reset its
            // current part.
            if (isPendingTab()) {
                postWhenReady(new Runnable() {
                    @Override
                    public void run() {
                        owner.delegate.setPageTitle(title);
                    }
                });
            } else if (isCurrent() && owner.delegate != null) {
                owner.delegate.setPageTitle(title);
            }
        }
    }

    // --------------------------------------------------------------------------------------

    @Override
    public void setFullscreenMode(final boolean enable) {
        // The margin follows the fullscreen state after the delegate switches modes, whether the
        // call is queued or immediate.
        if (isPendingTab()) {
            postWhenReady(new Runnable() {
                @Override
                public void run() {
                    owner.getDelegate().setFullscreenMode(enable);
                    applyTopMargin(enable);
                }
            });
            owner.resetCurrent();
        } else if (isCurrent()) {
            owner.delegate.setFullscreenMode(enable);
            applyTopMargin(enable);
        } else {
            assert false;
        }
    }

    // --------------------------------------------------------------------------------------

    @Override
    public void onPause() {
        if (isCurrent()) {
            owner.delegate.onPause();
        }
    }

    // --------------------------------------------------------------------------------------

    void evaluateJs(String script) {
        // Views that cannot evaluate script ignore the call.
        if (browserView instanceof JsLoader) {
            ((JsLoader) browserView).evaluate(script);
        }
    }

    // --------------------------------------------------------------------------------------

    void applyNightMode(boolean isNightmodeOn) {
        // The night-mode setting picks the script. When it is on, the script opens the page's
        // night mode with the given flag or marks the page to turn it on; when it is off, the
        // script closes it or toggles it off. The view's own night mode follows the setting, not
        // the argument.
        if (browserView != null) {
            boolean useNightMode = SettingsManager.getInstance().isNightMode();
            String js = "javascript: if ('__opera_nightmode' in window)"
                    + (useNightMode ? "{__opera_nightmode.open(" + isNightmodeOn + ");}"
                    + "else {window.__opera_TurnNightOn = true;window.__opera_toggleNightMode ? __opera_toggleNightMode(true) : 1; }"
                    : "{__opera_nightmode.close();}"
                    + " else {window.__opera_toggleNightMode ? __opera_toggleNightMode(false) : 1;}");
            evaluateJs(js);
            browserView.setNightMode(useNightMode);
        }
    }

    // --------------------------------------------------------------------------------------

    @Override
    public void onLoadFinished() {
        // Marks the load as done. A forward preload part then has the owner clear its forward
        // preload, posted so it runs after this callback returns; the current part tells the
        // delegate instead.
        pendingLoad = true;
        if (isPreloading()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    owner.clearForwardPreload(true);
                }
            });
        } else if (isCurrent()) {
            owner.delegate.onLoadFinished();
        }
    }

    // --------------------------------------------------------------------------------------

    public void destroy(boolean cacheNavigationHistory) {
        // When caching is asked for and no cache exists, a snapshot of the view's history is
        // stored before the view is destroyed, so commitPendingHistory can replay it into a later
        // view. The per-view state is then reset so that a new view starts with a fresh JS
        // callback and user scripts.
        assert browserView != null;
        if (cacheNavigationHistory && !hasHistorySnapshot()) {
            setNavigationHistory(browserView.getNavigationHistorySnapshot());
        }
        // Queued script callbacks would otherwise still run against the part after its view is
        // gone.
        if (jsCallback != null) {
            jsCallback.clearPending();
        }
        browserView.destroy();
        browserView = null;
        userScriptsInjected = false;
        // The part leaves the owner's shared cache list.
        ProxyBrowserView.cachedParts.remove(this);
        historyIds.clear();
        jsCallbackRegistered = false;
        userScriptsInjected = false;
    }

    // --------------------------------------------------------------------------------------

    // Whether the URL may load in this part rather than in a new one
    public boolean shouldLoadUrl(String url) {
        // An internal page may only reload its own URL, and a web page may not open an internal
        // one in place. Example: on an internal page, any different URL returns false.
        if (internalUrl && !url.equals(this.url)) {
            return false;
        }
        if (UrlUtils.isInternalUrl(url) && !internalUrl) {
            return false;
        }
        // With remote debugging on, every URL that passed the checks above loads in place.
        if (ProxyBrowserView.remoteDebuggingEnabled) {
            return true;
        }
        // Otherwise a URL stays in this part if the part has not navigated yet, the URL is
        // unchanged, it is an about or special URL, or the view reports that it can load it in
        // place.
        if (!hasNavigated || url.equals(this.url) || URLUtil.isAboutUrl(url)
                || UrlUtils.isSpecialUrl(url)
                || browserView.canLoadInPlace(url) || URLUtil.isAboutUrl(url) || UrlUtils.isSpecialUrl(url)) {
            return true;
        }
        return false;
    }

    // --------------------------------------------------------------------------------------

    @Override
    public void onReload() {
        owner.delegate.onReload();
    }

    // --------------------------------------------------------------------------------------

    @Override
    public void onUrlCommitted(String url) {
        // Marks the part as navigated, so shouldLoadUrl stops allowing any URL in place.
        hasNavigated = true;
    }

    // --------------------------------------------------------------------------------------

    void setTouchDisallowed(boolean disallowed) {
        // When disallowed, touch on the view is switched off and the view group asks its ancestors
        // not to intercept touch; when allowed, both are reversed.
        browserView.setTouchEnabled(!disallowed);
        ((ViewGroup) getView()).requestDisallowInterceptTouchEvent(disallowed);
    }

    // --------------------------------------------------------------------------------------

    @Override
    public Tab getTab() {
        return owner.delegate.getTab();
    }

    // --------------------------------------------------------------------------------------

    void setActive(boolean active) {
        // Ignored when the state is unchanged or there is no view, so a part without a view keeps
        // its old flag.
        if (this.active != active && browserView != null) {
            this.active = active;
            if (active && isInternalUrl()) {
                attachViewToContainer();
            }
            // The container tag records the active state for attachViewToContainer.
            getContainer().setTag(this.active);
            browserView.setActive(this.active);
            // Activation also reapplies night mode and starts any deferred preload.
            if (active) {
                applyNightMode(SettingsManager.getInstance().isNightMode());
                flushPendingNavigation();
            }
        }
    }

    // --------------------------------------------------------------------------------------

    void flushPendingNavigation() {
        // Runs a URL deferred by loadUrlOrDefer once the part is ready to show, then forgets it.
        if (isReadyToShow() && !TextUtils.isEmpty(pendingUrl)) {
            owner.preloadUrl(pendingUrl, pendingTitle);
            pendingUrl = null;
            pendingTitle = null;
        }
    }

    // --------------------------------------------------------------------------------------

    void setScrollingEnabled(boolean enabled) {
        if (browserView != null) {
            browserView.setScrollingEnabled(enabled);
        }
    }

    // --------------------------------------------------------------------------------------

    void disableNightMode() {
        applyNightMode(false);
    }

    // --------------------------------------------------------------------------------------

    void setInteractive(boolean active) {
        if (browserView != null) {
            browserView.setInteractive(active);
        }
    }

    // --------------------------------------------------------------------------------------

    void runPendingActions() {
        // Runs the queue in insertion order and then sets it to null, which lets canUseBrowser
        // return true again.
        if (pendingActions != null) {
            for (Runnable r : (ArrayList<Runnable>) pendingActions) {
                r.run();
            }
            pendingActions.clear();
            pendingActions = null;
        }
    }

    // --------------------------------------------------------------------------------------

    int getHistoryIndex() {
        // Distance, in parts, from this part to the owner's current part, as computed by
        // distanceTo.
        return distanceTo(owner.currentPart);
    }

    // --------------------------------------------------------------------------------------

    void commitPendingHistory() {
        // Replays the cached history into the view and drops the cache; restoreHistory needs the
        // view to be set.
        if (hasHistorySnapshot()) {
            restoreHistory(navigationHistory, false);
            clearSnapshot();
        }
    }

    // --------------------------------------------------------------------------------------

    boolean hasHistorySnapshot() {
        return navigationHistory != null;
    }

    // --------------------------------------------------------------------------------------

    public boolean isCurrent() {
        return owner.currentPart == this;
    }

    // --------------------------------------------------------------------------------------

    public boolean isPendingTab() {
        // The back preload part is the one whose delegate requests are queued.
        return owner.backPreloadPart == this;
    }

    // --------------------------------------------------------------------------------------

    public boolean isPreloading() {
        // The forward preload part loads in place and reports onPreloadFinished.
        return owner.forwardPreloadPart == this;
    }

    // --------------------------------------------------------------------------------------

    public void discard() {
        // Marks the part closed first, so that posted work sees it, then destroys the view without
        // caching and drops any cached history.
        closed = true;
        if (browserView != null) {
            destroy(false);
        }
        if (hasHistorySnapshot()) {
            clearSnapshot();
        }
    }

    // --------------------------------------------------------------------------------------

    public NavigationHistory getHistory() {
        // Returns null only when there is neither a view nor a cache. A cache is preferred over
        // the live view, and entries come back with part-unique ids.
        if (browserView == null && navigationHistory == null) {
            return null;
        }
        NavigationHistory navigationHistory = hasHistorySnapshot() ? this.navigationHistory
                : browserView.getNavigationHistory();
        return new HistoryPart$PartNavigationHistory(this, navigationHistory);
    }

    // --------------------------------------------------------------------------------------

    public boolean canGoBack() {
        // From the cache, going back is possible when the index is above 0; otherwise the view
        // answers.
        return navigationHistory != null ? navigationHistory.getCurrentIndex() > 0 : browserView.canGoBack();
    }

    // --------------------------------------------------------------------------------------

    public boolean canGoForward() {
        // Example: a cache of 3 entries at index 2 gives 3 < 3, so false; at index 1 it gives
        // true.
        return navigationHistory != null ? (navigationHistory.getCurrentIndex() + 1 < navigationHistory.getCount())
                : browserView.canGoForward();
    }

    // --------------------------------------------------------------------------------------

    @Override
    public String toString() {

        // Lists entry ids, in braces when cached and in parentheses when live. The current entry
        // is marked with his- and with ** for the current part or * otherwise. Example: "
        // mId=3(7,his-8**,9)".
        boolean cached = browserView == null;
        NavigationHistory history = cached ? this.navigationHistory : browserView
                .getNavigationHistory();

        if (history == null) {
            return "history is null cached=" + cached + " mCachedNavigationHistory="
                    + navigationHistory;
        }
        StringBuffer sb = new StringBuffer(" mId=" + id + (cached ? "{" : "("));
        for (int i = 0; i < history.getCount(); ++i) {
            if (i > 0) {
                sb.append(",");
            }

            if (i == history.getCurrentIndex()) {
                sb.append("his-" + history.getEntry(i).getId() + (isCurrent() ? "**" : "*"));
            } else {
                sb.append(history.getEntry(i).getId());
            }
        }
        sb.append(cached ? "}" : ")");
        return sb.toString();
    }

    // --------------------------------------------------------------------------------------

    public void goBack() {
        // Moves one entry back through navigateByOffset, so cached history is handled the same
        // way.
        navigateByOffset(-1);
    }

    public ProxyBrowserView getOwner() {
        return owner;
    }

    public View getView() {
        // Needs a live view.
        return browserView.getView();
    }

    public String getCurrentUrl() {
        // A cached history with a valid index takes precedence over the stored URL.
        if (navigationHistory != null) {
            final int index = navigationHistory.getCurrentIndex();
            if (index >= 0) {
                return navigationHistory.getEntry(index).getUrl();
            }
        }
        return url;
    }

    boolean isInternalUrl() {
        return internalUrl;
    }

    /**
     * Implement {@link ProxiedBrowserView.Delegate}
     */
    @Override
    public void onPreloadFinished() {
        // Only an owner whose delegate is a Tab shows the preload hint and posts the event.
        if (owner.delegate instanceof Tab) {
            owner.showPreloadHint();
            EventDispatcher.post(new TabPreloadFinishedEvent((Tab) owner.delegate));
        }
    }
}
