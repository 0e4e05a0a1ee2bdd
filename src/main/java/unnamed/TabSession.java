/*
 * Represents one page slot of a ProxyBrowserView, which keeps the list of parts and which part is
 * current, loading or preview; each session compares itself against those proxy fields. A session
 * either owns a live PageBrowser or, while it has none, a cached PageList that stands in for its
 * history, and it moves between the two through attachBrowser and detachBrowser. As the browser's
 * listener it forwards events to the proxy's view listener when it is the current part. The
 * loading part queues those events and commits itself, and other parts fail or refuse the
 * callbacks. History ids it exposes are encoded with its own id, and a JavaScript bridge lets the
 * page preload URLs, move through history and query the ad filter.
 */
package unnamed;

import com.opera.android.JsInterface;

import android.os.Build;
import com.opera.android.adfilter.AdFilterManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.widget.FrameLayout;

import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;
import com.opera.android.op.WebMediaPlayState;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.Check;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;
import com.opera.android.utilities.WebViewUtils;
import com.opera.base.ThreadUtils;

import java.util.ArrayList;
import java.util.Iterator;

class TabSession implements PageBrowser.ViewCallback {
    /**
     * Shared by all sessions; each constructor call increments it before use, so the first session
     * gets id 1.
     */
    private static int idCounter;
    /**
     * Re-derived from each URL by setUrl and then overwritten by the flag reported in
     * onPageLoaded; it decides whether the view sits in the bottom bar layout.
     */
    boolean external;
    private TabJsInterface jsInterface;
    /**
     * Becomes the high byte of every history id this session hands out through encodeId and
     * EntryWrapper.
     */
    final int id;
    /**
     * Raw, unencoded id of the entry the browser last reported or restored; onPageLoaded encodes
     * it before telling the listener.
     */
    int historyIndex;
    /**
     * Raw ids of the browser's history entries, which onPageLoaded uses to tell a revisited entry
     * from a new one; cleared when the browser is detached.
     */
    private final ArrayList<Integer> historyIds;
    /**
     * Stands in for the browser's history while the part has none; whenever it is set it wins in
     * getHistory, canGoBack, canGoForward, setPosition and getCurrentUrl.
     */
    private PageList cachedHistory;
    String requestUrl;
    String originUrl;
    /**
     * Created lazily by queueAction and set back to null by runPendingActions, so null means
     * nothing is waiting.
     */
    private ArrayList<Runnable> pendingActions;
    /**
     * Preload target kept by pushPendingUrl when a preview cannot be shown yet; applyPendingUrl
     * consumes it together with pendingReferrer.
     */
    String pendingUrl;
    private String pendingReferrer;
    /**
     * Lets ensureJsBridge(false) skip installing a second bridge; detachBrowser resets it.
     */
    private boolean bridgeAttached;
    /**
     * Makes registerScriptCallback request the page script once per load; onLoadStarted and
     * detachBrowser reset it.
     */
    private boolean scriptRegistered;
    private boolean active;
    private final ProxyBrowserView proxy;
    /**
     * Set by the proxy once the part is loaded into its pager (a committed loading part, a
     * started preview).
     */
    boolean history;
    /**
     * Whether the part has navigated: a page loaded, a history restored or moved through.
     */
    boolean freshNavigation;
    /**
     * Set by the proxy while a loading part waits to become current.
     */
    boolean pendingStart;
    String title;
    WebMediaPlayState mediaState;
    double progress;
    PageBrowser browser;
    /**
     * Set by destroy; onZoom and the runnable posted by onBeforeUnload check it to skip work for a
     * closing part.
     */
    boolean closing;
    boolean userGesture;
    boolean scrolling;
    private BottomNavPaddingLayout bottomNavLayout;
    boolean shown;
    boolean paused;
    boolean fullscreen;
    /**
     * Address as last given to setUrl; getCurrentUrl prefers the selected cached entry when a
     * cache exists.
     */
    private String url;
    /**
     * Filled from history entries and onUrlChanged; onPageLoaded only fills it while it is still
     * empty.
     */
    private String description;
    boolean openInNewTab;

    public TabSession(final ProxyBrowserView proxy2, final String url) {
        jsInterface = null;
        bridgeAttached = false;
        scriptRegistered = false;
        history = false;
        freshNavigation = false;
        progress = 0.0;
        openInNewTab = false;
        // The id is taken first and setUrl runs last, so external already matches the given url
        // when construction ends.
        id = ++TabSession.idCounter;
        historyIds = new ArrayList<>();
        pendingActions = null;
        pendingUrl = null;
        pendingReferrer = null;
        proxy = proxy2;
        setUrl(url);
    }

    public TabSession(final ProxyBrowserView proxyBrowserView) {
        this(proxyBrowserView, null);
    }

    void setUrl(final String url) {
        // Every URL change comes through here, so external is recomputed for each new URL.
        this.url = url;
        external = UrlUtils.isOperaUi(url);
    }

    private void promoteIfLoading() {
        // Does nothing unless this is the loading part and the proxy is not animating.
        if (isLoadingPart() && !proxy.animating) {
            proxy.promotePart(proxy.loadingPart);
        }
    }

    void applyPendingUrl() {
        // Runs when the part enters fullscreen mode; if a preview cannot be shown yet, the stored
        // target is kept for a later call.
        if (!canLoadPending() || TextUtils.isEmpty(pendingUrl)) {
            return;
        }
        proxy.showPreview(pendingUrl, pendingReferrer);
        pendingUrl = null;
        pendingReferrer = null;
    }

    void applyNightMode() {
        if (browser == null) {
            return;
        }
        // The on branch opens the page's night mode object, or sets a flag and calls the toggle if
        // present, for pages where that object is missing; the off branch closes it or toggles
        // off.
        final boolean nightMode = SettingsManager.getInstance().isNightModeEnabled();
        runScript("if ('__opera_nightmode' in window)" + (nightMode ? "{__opera_nightmode.open();}else {window.__opera_TurnNightOn = true;if (window.__opera_toggleNightMode) { __opera_toggleNightMode(true);} }" : "{__opera_nightmode.close();} else {if (window.__opera_toggleNightMode) { __opera_toggleNightMode(false);} }"));
        browser.setFullscreen(nightMode);
    }

    void runScript(final String script) {
        // Only browsers that implement ScriptCallback run scripts; for any other browser, or none,
        // the script is dropped.
        if (browser instanceof ScriptCallback) {
            ((ScriptCallback) browser).executeScript(script);
        }
    }

    // Packs this tab's id into the high byte of a history entry id.
    int encodeId(final int n) {
        // Only the low 24 bits of n survive. Example: id 2 and n 5 give 2 * 16777216 + 5 =
        // 33554437; an id of 128 or more reaches the sign bit and gives a negative result.
        return (this.id << 24) + (n & 0xFFFFFF);
    }

    void queueAction(final Runnable runnable) {
        // Holds listener calls a loading part cannot deliver yet; they later run in the order
        // queued.
        if (pendingActions == null) {
            pendingActions = new ArrayList<>();
        }
        pendingActions.add(runnable);
    }

    void runPendingActions() {
        if (pendingActions == null) {
            return;
        }
        // Each action runs once and the list is then dropped. An action must not queue another
        // while this loop runs, since adding to an ArrayList during iteration makes its iterator
        // throw ConcurrentModificationException.
        final Iterator<Runnable> iterator = pendingActions.iterator();
        while (iterator.hasNext()) {
            iterator.next().run();
        }
        pendingActions.clear();
        pendingActions = null;
    }

    int distanceTo(final TabSession tabSession) {
        // Returns how many pager slots lie between the two parts, or -1 when the target is not in
        // the proxy's parts.
        final int indexOf = proxy.parts.indexOf(tabSession);
        if (indexOf < 0) {
            return -1;
        }
        int indexOf2 = proxy.parts.indexOf(this);
        if (indexOf2 < 0) {
            // A part missing from the list counts as one slot after the current part: with parts
            // A, B, C and B current, it sits at 2, so its distance to A is 2.
            indexOf2 = proxy.parts.indexOf(proxy.currentPart) + 1;
        }
        return Math.abs(indexOf - indexOf2);
    }

    int distanceFromCurrent() {
        return distanceTo(proxy.currentPart);
    }

    private void ensureJsBridge(final boolean b) {
        // With b true a new bridge is always installed, as restoreHistory needs after replacing
        // the page; with false only when none is attached. The old bridge's posted callbacks are
        // cancelled first so they cannot run against the new page.
        if ((b || !bridgeAttached) && browser != null) {
            if (jsInterface != null) {
                jsInterface.cancelPending();
            }
            jsInterface = new TabJsInterface();
            browser.addJsInterface(jsInterface, "OperaCallback");
            bridgeAttached = true;
        }
    }

    public void attachBrowser(final PageBrowser browser) {
        // The listener and bridge are set before the cached history is replayed, because
        // restoreHistory reads the new browser's history and forces a new bridge.
        this.browser = browser;
        this.browser.setListener(this);
        ensureJsBridge(false);
        applyCachedHistory();
    }

    void setCachedHistory(final PageList cachedHistory) {
        // A null or empty list clears the cache instead. For a non-empty list the selected index
        // must name an entry, since its title becomes the part's URL and its description is
        // copied.
        if (cachedHistory != null && cachedHistory.size() > 0) {
            this.cachedHistory = cachedHistory;
            final PageEntry entry = cachedHistory.getEntry(cachedHistory.getSelectedIndex());
            setUrl(entry.getTitle());
            description = entry.getDescription();
        } else {
            this.cachedHistory = null;
        }
    }

    private void clearCachedHistory() {
        // A HistoryList cache is also emptied through clearHistory before the reference is
        // dropped.
        if (cachedHistory instanceof PageBrowser.HistoryList) {
            ((PageBrowser.HistoryList) cachedHistory).clearHistory();
        }
        cachedHistory = null;
    }

    void restoreHistory(final PageList list, final boolean b) {
        // A null list, an empty one or one with no selection is ignored; past this check a browser
        // is required.
        if (list == null || list.size() <= 0 || list.getSelectedIndex() < 0) {
            return;
        }
        final PageEntry entry = list.getEntry(list.getSelectedIndex());
        setUrl(entry.getTitle());
        description = entry.getDescription();
        // A HistoryList is restored into the browser, the view listener is told of the swap from
        // the old list to the wrapped new history, and the old list is then cleared. Any other
        // list goes through setActiveTab with the flag b.
        if (list instanceof PageBrowser.HistoryList) {
            final PageBrowser.HistoryList historyList = (PageBrowser.HistoryList) list;
            browser.restoreFromList(historyList);
            final PageList history = browser.getHistory();
            historyIndex = history.getEntry(history.getSelectedIndex()).getId();
            proxy.viewListener.onTabSwapped(list, new HistoryWrapper(history));
            historyList.clearHistory();
            copyHistoryIds(history);
        } else {
            browser.setActiveTab(list, b);
            final PageList history2 = browser.getHistory();
            historyIndex = history2.getEntry(history2.getSelectedIndex()).getId();
            copyHistoryIds(history2);
        }
        // Either way the browser's selected entry id becomes historyIndex, its ids are copied, and
        // the bridge is forced anew.
        freshNavigation = true;
        ensureJsBridge(true);
    }

    void applyCachedHistory() {
        if (!hasCachedHistory()) {
            return;
        }
        // Restore comes before clearing, because clearing a HistoryList cache would empty it
        // before restoreHistory could read it.
        restoreHistory(cachedHistory, false);
        clearCachedHistory();
    }

    /**
     * Gives the part a browser when it has none, so that its view can be shown.
     */
    void prepare() {
        if (browser == null) {
            proxy.loadPart(this);
        }
    }

    boolean hasCachedHistory() {
        return cachedHistory != null;
    }

    @Override
    public String toString() {
        // Debug form such as " mId=3(1,his-2**,4)": parentheses for a live browser's history,
        // braces for a cached one, raw entry ids, and the selected entry marked his- with ** when
        // this part is current or * otherwise.
        final PageList pageList = (browser == null) ? cachedHistory : browser.getHistory();
        final boolean cached = browser == null;
        if (pageList == null) {
            return "history is null cached=" + cached + " mCachedNavigationHistory=" + cachedHistory;
        }
        final StringBuilder sb = new StringBuilder(" mId=" + id + (cached ? "{" : "("));
        for (int i = 0; i < pageList.size(); ++i) {
            if (i > 0) {
                sb.append(",");
            }
            if (i == pageList.getSelectedIndex()) {
                sb.append("his-");
                sb.append(pageList.getEntry(i).getId());
                sb.append(isCurrent() ? "**" : "*");
            } else {
                sb.append(pageList.getEntry(i).getId());
            }
        }
        sb.append(cached ? "}" : ")");
        return sb.toString();
    }

    public boolean shouldAllowUrl(final String targetUrl) {
        final boolean external = this.external;
        // An external part may load only its own URL, and a non-external part may not load an
        // Opera UI URL; these refusals hold even under remote debugging, which otherwise allows
        // everything.
        if ((external && !targetUrl.equals(url)) || (UrlUtils.isOperaUi(targetUrl) && !external)) {
            return false;
        }
        if (ProxyBrowserView.remoteDebugging) {
            return true;
        }
        // After a navigation, a different URL that is neither about: nor javascript: is refused
        // unless a browser exists and reports it through isUrlBlocked; before any navigation it is
        // allowed.
        if (freshNavigation && !targetUrl.equals(url) && !URLUtil.isAboutUrl(targetUrl) && !UrlUtils.isJavascriptUrl(targetUrl)) {
            final PageBrowser browser = this.browser;
            if (browser == null || !browser.isUrlBlocked(targetUrl)) {
                return false;
            }
        }
        return true;
    }

    public boolean isCurrent() {
        return proxy.currentPart == this;
    }

    public boolean isLoadingPart() {
        return proxy.loadingPart == this;
    }

    public boolean isPreview() {
        return proxy.previewPart == this;
    }

    public void detachBrowser(final boolean b) {
        if (browser == null) {
            return;
        }
        // With b true and no cache yet, the browser's state is saved as cached history first, so
        // the part can still show and move through its history without a browser; destroy passes
        // false.
        if (b && !this.hasCachedHistory()) {
            this.setCachedHistory(browser.getStateAsList());
        }
        if (jsInterface != null) {
            jsInterface.cancelPending();
        }
        // The page leaves the pager (or the tab's content) it stood in with its browser.
        final View view = isExternal() && bottomNavLayout != null ? bottomNavLayout : browser.getWebView();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // The flags below are reset so the next attachBrowser installs a new bridge and the script
        // is requested again.
        browser.destroyBrowser();
        browser = null;
        scriptRegistered = false;
        ProxyBrowserView.historyParts.remove(this);
        historyIds.clear();
        bridgeAttached = false;
        scriptRegistered = false;
    }

    public void destroy() {
        // closing is set first so a runnable already posted by onBeforeUnload sees the part as
        // closing.
        closing = true;
        if (browser != null) {
            detachBrowser(false);
        }
        if (hasCachedHistory()) {
            clearCachedHistory();
        }
    }

    public PageList getHistory() {
        // The cache wins over a live browser, and entries come back wrapped so their ids carry
        // this session's id.
        if (browser == null && cachedHistory == null) {
            return null;
        }
        return new HistoryWrapper(hasCachedHistory() ? cachedHistory : browser.getHistory());
    }

    public void detach() {
        // With a cache the forward entries are dropped; without one a browser must be present for
        // onRestore.
        if (cachedHistory != null) {
            advanceCachedHistory();
        } else {
            browser.onRestore();
        }
    }

    // Drops the cached entries after the selected one.
    private void advanceCachedHistory() {
        // Example: five entries with index 2 selected become a three-entry list still on index 2;
        // an empty list or one already on its last entry is left as is. The new list reads entries
        // through from the old one.
        final PageList list = cachedHistory;
        final int size = list.size();
        final int selectedIndex = list.getSelectedIndex();
        if (size == 0 || selectedIndex + 1 == size) {
            return;
        }
        setCachedHistory(new PageList() {
            @Override
            public int size() {
                return selectedIndex + 1;
            }

            @Override
            public int getSelectedIndex() {
                return selectedIndex;
            }

            @Override
            public PageEntry getEntry(final int n) {
                return list.getEntry(n);
            }
        });
    }

    public boolean canGoBack() {
        // Without a cache a browser must be present; with one, only the selected index and size
        // decide.
        return (cachedHistory != null) ? (cachedHistory.getSelectedIndex() > 0) : browser.canGoBack();
    }

    public boolean canGoForward() {
        return (cachedHistory != null) ? (cachedHistory.getSelectedIndex() + 1 < cachedHistory.size()) : browser.canGoForward();
    }

    public void goBack() {
        setPosition(-1);
    }

    void setPosition(final int n) {
        // n is an offset from the selected entry. With a cache the selection moves, clamped, and
        // either the proxy loads the part, after which moveToBottomNav needs its browser, or the
        // cache is replayed into the present browser.
        if (cachedHistory != null) {
            shiftCachedHistory(n);
            if (browser == null) {
                proxy.loadPart(this);
                moveToBottomNav();
            } else {
                applyCachedHistory();
            }
        } else {
            // Without a cache a nonzero offset navigates the browser, while offset 0 acts only for
            // an external part, which moves into its bottom bar layout and navigates by 0. Only
            // this path syncs the proxy's view state.
            if (n != 0) {
                browser.navigateByOffset(n);
            } else if (isExternal()) {
                moveToBottomNav();
                browser.navigateByOffset(n);
                freshNavigation = true;
            }
            proxy.syncViewState();
        }
    }

    private void shiftCachedHistory(final int n) {
        // Example with four entries and index 1 selected: n = -3 gives -2, clamped to 0; n = 5
        // gives 6, clamped to 3. A zero offset or an empty cache leaves the cache untouched.
        if (n == 0) {
            return;
        }
        final PageList list = cachedHistory;
        final int size = list.size();
        if (size == 0) {
            return;
        }
        int selectedIndex = list.getSelectedIndex() + n;
        if (selectedIndex < 0) {
            selectedIndex = 0;
        } else if (selectedIndex >= size) {
            selectedIndex = size - 1;
        }
        final int clampedIndex = selectedIndex;
        setCachedHistory(new PageList() {
            @Override
            public int size() {
                return size;
            }

            @Override
            public int getSelectedIndex() {
                return clampedIndex;
            }

            @Override
            public PageEntry getEntry(final int n) {
                return list.getEntry(n);
            }
        });
    }

    public ProxyBrowserView getProxy() {
        return proxy;
    }

    public View getView() {
        // A part whose browser is gone (closed or unloaded) has left its page view.
        if (browser == null) {
            return null;
        }
        // An external page (the start page) stands in its bottom bar padding layout; see
        // moveToBottomNav.
        if (isExternal()) {
            moveToBottomNav();
            return getBottomNavLayout();
        }
        return browser.getWebView();
    }

    public String getCurrentUrl() {
        // The selected cached entry's title is returned as the URL, as setCachedHistory also uses
        // it; the url field is the fallback.
        if (cachedHistory != null) {
            final int selectedIndex = cachedHistory.getSelectedIndex();
            if (selectedIndex >= 0) {
                return cachedHistory.getEntry(selectedIndex).getTitle();
            }
        }
        return url;
    }

    boolean isExternal() {
        return external;
    }

    public void pushPendingUrl(final String url, final String referrer) {
        // A second call before the stored target is applied overwrites it, so only the last URL
        // and referrer are kept.
        if (canLoadPending()) {
            proxy.showPreview(url, referrer);
        } else {
            pendingUrl = url;
            pendingReferrer = referrer;
        }
    }

    private boolean canLoadPending() {
        // A preview can be shown only with preloading on, when this part is current and last in
        // the pager, and no loading or preview part exists.
        return proxy.preloadEnabled && this.isCurrent() && proxy.parts.indexOf(proxy.currentPart) == proxy.parts.size() - 1 && proxy.loadingPart == null && proxy.previewPart == null;
    }

    @Override
    public void onWindowOpened(final int id, final String url, final String referrer, final String name, final boolean userGesture, final boolean background) {
        Check.fail();
    }

    private void copyHistoryIds(final PageList list) {
        // Replaces, rather than merges, the known ids with the raw id of every entry in list.
        historyIds.clear();
        for (int size = list.size(), i = 0; i < size; ++i) {
            historyIds.add(list.getEntry(i).getId());
        }
    }

    @Override
    public void onPageLoaded(final int n, final String s, final String url, final String s2, final String description, final boolean external, final boolean userGesture) {
        // A preview that is already on screen ignores further loads.
        if (isPreview() && shown) {
            return;
        }
        // An id outside the known set marks a new entry rather than a back or forward move. A
        // user-initiated one on the current part drops the parts after it before the ids are
        // re-read from the browser, and a first load just seeds the set.
        if (!historyIds.isEmpty()) {
            if (!historyIds.contains(n)) {
                if (isCurrent() && userGesture) {
                    proxy.trimPartsAfter(this);
                }
                copyHistoryIds(browser.getHistory());
            }
        } else {
            historyIds.add(n);
        }
        historyIndex = n;
        setUrl(url);
        this.originUrl = s;
        // Only fills description while it is empty, so the first non-empty value stays until
        // onUrlChanged replaces it.
        if (TextUtils.isEmpty(this.description) && !TextUtils.isEmpty(description)) {
            this.description = description;
        }
        requestUrl = s2;
        this.external = external;
        this.userGesture = userGesture;
        // Only the current part reports the load, with the entry id encoded by this session.
        if (isCurrent()) {
            proxy.viewListener.onWindowOpened(this.encodeId(historyIndex), this.getCurrentUrl(), requestUrl, this.getDescription(), this.external, this.userGesture);
        }
        // The bridge is installed if missing and the page script requested if not yet done for
        // this load.
        freshNavigation = true;
        ensureJsBridge(false);
        registerScriptCallback();
    }

    public void dispatchTabFocus() {
        // Acts only when the proxy's view listener is a Tab, which the focus event is built from.
        if (proxy.viewListener instanceof Tab) {
            proxy.showPreloadTip();
            EventDispatcher.post(new TabFocusEvent((Tab) proxy.viewListener));
        }
    }

    @Override
    public void onShown() {
        shown = true;
        // A preview that gets shown is dropped through a post to the UI thread rather than inside
        // this callback; the current part just forwards.
        if (isPreview()) {
            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    proxy.dropPreview(true);
                }
            });
        } else if (isCurrent()) {
            proxy.viewListener.onShown();
        }
    }

    @Override
    public void onTitleChanged(final String title) {
        this.title = title;
        // The title is also stored as the URL, which re-derives external. Only the current or
        // loading part forwards it, and only when a listener is set.
        setUrl(this.title);
        if (isCurrent() || isLoadingPart()) {
            if (proxy.viewListener != null) {
                proxy.viewListener.onTitleChanged(this.title);
            }
        }
    }

    private void registerScriptCallback() {
        // The flag is set before the request, so the script is asked for at most once per load.
        // With no URL known the browser's current title is used, and night mode is then applied to
        // the page.
        if (browser instanceof ScriptCallback && !scriptRegistered) {
            scriptRegistered = true;
            String url = TabSession.this.url;
            if (TextUtils.isEmpty(TabSession.this.url)) {
                url = browser.getCurrentTitle();
            }
            ScriptLoader.getInstance().requestScript((ScriptCallback) browser, url);
            applyNightMode();
        }
    }

    @Override
    public void onZoom(final double progress) {
        // The value is kept as load progress and passed to the proxy on every call.
        this.progress = progress;
        String url = this.url;
        if (TextUtils.isEmpty(url)) {
            url = browser.getCurrentTitle();
        }
        // From 0.2 on, for a non-file page that is not closing, the page script is registered:
        // 0.15 does nothing, 0.2 registers, and later calls are stopped by scriptRegistered.
        if (!URLUtil.isFileUrl(url) && !closing && progress >= 0.2) {
            registerScriptCallback();
        }
        proxy.onPageProgress(this, progress);
    }

    @Override
    public void onUrlChanged(String newUrl) {
        // A repeat of the stored description is ignored.
        if (newUrl != null && newUrl.equals(description)) {
            return;
        }
        description = newUrl;
        // A loading part keeps the call in pendingActions without committing, to be replayed by
        // runPendingActions; the current part forwards at once when a listener is set.
        if (isLoadingPart()) {
            queueAction(new Runnable() {
                @Override
                public void run() {
                    proxy.viewListener.onUrlChanged(newUrl);
                }
            });
        } else if (isCurrent()) {
            if (proxy.viewListener != null) {
                proxy.viewListener.onUrlChanged(newUrl);
            }
        }
    }

    @Override
    public boolean onBeforeUnload(String targetUrl, final boolean b, final boolean b2) {
        // One-shot flag set by the page through setOpenInNewTab: it is consumed here and the
        // navigation gets false.
        if (proxy.cancelled) {
            proxy.cancelled = false;
            return false;
        }
        // During a pager animation on a webview proxy, true is returned before any other check.
        if (proxy.animating && proxy.isWebview()) {
            return true;
        }
        if (isPreview())
            return false;

        if (isCurrent() || isLoadingPart()) {
            // The view listener gets the first say; if it returns true, so does this.
            if (proxy.viewListener.onBeforeUnload(targetUrl, b, b2)) {
                return true;
            }
            // For b true and b2 false, an allowed URL that is not the preview's origin, www
            // ignored, discards the preview and returns false.
            if (b && !b2) {
                proxy.navigated = true;
                if (shouldAllowUrl(targetUrl) && (proxy.previewPart == null || !UrlUtils.isSameUrlIgnoringWww(targetUrl, proxy.previewPart.originUrl))) {
                    proxy.discardPreview();
                    return false;
                }
                // Otherwise true is returned, and unless the part is closing by then, a UI-thread
                // post either reopens the matching preview flagged openInNewTab or opens a loading
                // part for the target, passing this part's URL.
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!closing) {
                            if (proxy.previewPart != null && UrlUtils.isSameUrlIgnoringWww(targetUrl, proxy.previewPart.originUrl)) {
                                proxy.previewPart.openInNewTab = true;
                                proxy.reopenPreview();
                                return;
                            }
                            proxy.openLoadingPart(targetUrl, BrowserController.OpenSource.UiLink, url);
                            EventDispatcher.post(new ScrollRequestEvent(null, false));
                        }
                    }
                });
                proxy.freshNavigation = false;
                return true;
            }
            return false;
        }
        // A part that is neither preview, current nor loading returns true.
        return true;
    }

    @Override
    public void onStopped() {
        if (isCurrent() || isLoadingPart()) {
            proxy.viewListener.onStopped();
        }
    }

    @Override
    public void onFullscreenChanged(final boolean active) {
        // True resets progress and shown; false clears the proxy's reloading, navigated and
        // goingForward flags.
        setActive(active);
        if (active) {
            progress = 0.0;
            shown = false;
        } else {
            proxy.reloading = false;
            proxy.navigated = false;
            proxy.goingForward = false;
        }
        // A loading part is committed at once when this turns false and tells the listener true
        // when it turns true. The current part forwards only while no loading part is pending.
        if (isLoadingPart()) {
            if (!active) {
                proxy.commitLoadingPartNow();
            } else {
                proxy.viewListener.onFullscreenChanged(true);
            }
        } else if (isCurrent()) {
            if (proxy.loadingPart == null) {
                proxy.viewListener.onFullscreenChanged(active);
            }
        } else if (!active) {
            runScript("if('__opera__preload' in window){ __opera__preload.onPageLoadedInBackground();}");
            if (isPreview()) {
                dispatchTabFocus();
            }
        }
    }

    @Override
    public void onScrollStateChanged(final boolean scrolling) {
        this.scrolling = scrolling;
        if (isCurrent()) {
            proxy.viewListener.onScrollStateChanged(scrolling);
        }
    }

    @Override
    public void onMediaStateChanged(final WebMediaPlayState mediaState) {
        if (isCurrent()) {
            proxy.viewListener.onMediaStateChanged(mediaState);
        }
    }

    @Override
    public void onFileChooserRequested(final String[] acceptTypes, final String captureType, final FileChooser.ScriptResultCallback callback) {
        // A loading part queues the forward and commits itself now, so the request reaches the
        // listener once pendingActions is replayed. Other non-current parts cannot show a chooser,
        // so the callback gets false and no files.
        if (isLoadingPart()) {
            queueAction(new Runnable() {
                @Override
                public void run() {
                    proxy.viewListener.onFileChooserRequested(acceptTypes, captureType, callback);
                }
            });
            proxy.commitLoadingPartNow();
        } else if (isCurrent()) {
            proxy.viewListener.onFileChooserRequested(acceptTypes, captureType, callback);
        } else {
            Check.fail();
            callback.onResult(false, null);
        }
    }

    @Override
    public boolean onContextMenu(final HitTestContext hitTestContext) {
        // Promotion comes first so that a loading part can be promoted before the current-part
        // check.
        promoteIfLoading();
        if (isCurrent()) {
            return proxy.viewListener.onContextMenu(hitTestContext);
        }
        Check.fail();
        return false;
    }

    @Override
    public void onTabChanged(final TabController tabController, final boolean b) {
        // A new session is built and given the new controller as its browser on every route; only
        // the loading-part route hands that session to the new ProxyBrowserView.
        final TabSession tabSession = new TabSession(proxy);
        tabSession.attachBrowser((PageBrowser) tabController);
        if (isLoadingPart()) {
            queueAction(new Runnable() {
                @Override
                public void run() {
                    proxy.viewListener.onTabChanged(new ProxyBrowserView(proxy.container, (PageBrowser) tabController, tabSession), b);
                }
            });
            proxy.commitLoadingPartNow();
        } else if (isCurrent()) {
            proxy.viewListener.onTabChanged(new ProxyBrowserView(proxy.container, (PageBrowser) tabController), b);
        } else {
            Check.fail();
        }
    }

    @Override
    public void onLoadStarted(final TabController.PageCallback callback, final boolean b, final String s, final String s2) {
        // Same route as onFileChooserRequested; a part that is neither loading nor current reports
        // the page as not visible to the callback.
        if (isLoadingPart()) {
            queueAction(new Runnable() {
                @Override
                public void run() {
                    proxy.viewListener.onLoadStarted(callback, b, s, s2);
                }
            });
            proxy.commitLoadingPartNow();
        } else if (isCurrent()) {
            proxy.viewListener.onLoadStarted(callback, b, s, s2);
        } else {
            Check.fail();
            callback.onVisibilityChanged(false);
        }
    }

    @Override
    public void onLoadFinished(final TabController.PageCallback callback, final boolean b, final String s, final String s2, final String s3) {
        // Same route as onLoadStarted, including the not-visible answer for other parts.
        if (isLoadingPart()) {
            queueAction(new Runnable() {
                @Override
                public void run() {
                    proxy.viewListener.onLoadFinished(callback, b, s, s2, s3);
                }
            });
            proxy.commitLoadingPartNow();
        } else if (isCurrent()) {
            proxy.viewListener.onLoadFinished(callback, b, s, s2, s3);
        } else {
            Check.fail();
            callback.onVisibilityChanged(false);
        }
    }

    @Override
    public void onDownloadStarted(final TabController.PageCallback callback, final boolean b, final String s, final String s2) {
        if (isLoadingPart()) {
            queueAction(new Runnable() {
                @Override
                public void run() {
                    proxy.viewListener.onDownloadStarted(callback, b, s, s2);
                }
            });
            proxy.commitLoadingPartNow();
        } else if (isCurrent()) {
            proxy.viewListener.onDownloadStarted(callback, b, s, s2);
        } else {
            Check.fail();
            callback.onVisibilityChanged(false);
        }
    }

    @Override
    public void onNavigationChanged(final TabController.PageCallback callback, final boolean b, final String s, final boolean b2) {
        if (isLoadingPart()) {
            queueAction(new Runnable() {
                @Override
                public void run() {
                    proxy.viewListener.onNavigationChanged(callback, b, s, b2);
                }
            });
            proxy.commitLoadingPartNow();
        } else if (isCurrent()) {
            proxy.viewListener.onNavigationChanged(callback, b, s, b2);
        } else {
            Check.fail();
            callback.onVisibilityChanged(false);
        }
    }

    @Override
    public void onDialogRequested(final DialogFactory dialogFactory) {
        // Same route as onFileChooserRequested; other parts dismiss the dialog factory.
        if (isLoadingPart()) {
            queueAction(new Runnable() {
                @Override
                public void run() {
                    proxy.viewListener.onDialogRequested(dialogFactory);
                }
            });
            proxy.commitLoadingPartNow();
        } else if (isCurrent()) {
            proxy.viewListener.onDialogRequested(dialogFactory);
        } else {
            Check.fail();
            dialogFactory.onDismiss();
        }
    }

    @Override
    public void onPermissionRequested(final PermissionDialogFactory.PermissionType permissionType, final String origin, final PermissionDialogFactory.PermissionListener permissionListener) {
        // Parts that are neither loading nor current cancel the request.
        if (isLoadingPart()) {
            queueAction(new Runnable() {
                @Override
                public void run() {
                    proxy.getViewListener().onPermissionRequested(permissionType, origin, permissionListener);
                }
            });
            proxy.commitLoadingPartNow();
        } else if (isCurrent()) {
            proxy.viewListener.onPermissionRequested(permissionType, origin, permissionListener);
        } else {
            permissionListener.onCancel();
        }
    }

    @Override
    public void onResumed() {
        if (isCurrent()) {
            proxy.viewListener.onResumed();
        }
    }

    @Override
    public void onSecureChanged(final boolean b) {
        // Queued and committed like the other loading-part calls; other parts drop the change.
        if (isLoadingPart()) {
            queueAction(new Runnable() {
                @Override
                public void run() {
                    proxy.getViewListener().onSecureChanged(b);
                }
            });
            proxy.commitLoadingPartNow();
        } else if (isCurrent()) {
            proxy.viewListener.onSecureChanged(b);
        }
    }

    public boolean hasFailed() {
        return pendingActions == null && !shown && browser != null && browser.isSecure();
    }

    String getTitle() {
        return title;
    }

    void setTouchBlocked(final boolean b) {
        // Needs a browser whose view is a ViewGroup; blocking takes focus from the browser and
        // asks parent views not to intercept touches.
        browser.setFocused(!b);
        ((ViewGroup) this.getView()).requestDisallowInterceptTouchEvent(b);
    }

    BottomNavPaddingLayout getBottomNavLayout() {
        // Created once; the tag starts false and setFullscreenMode later stores its fullscreen
        // state there.
        if (bottomNavLayout == null) {
            bottomNavLayout = new BottomNavPaddingLayout(SystemUtil.getContext());
            bottomNavLayout.setTag(false);
        }
        return bottomNavLayout;
    }

    boolean isAttachedToContainer() {
        // True only while a browser exists and its web view sits in some parent.
        return browser != null && browser.getWebView() != null && browser.getWebView().getParent() != null;
    }

    void moveToBottomNav() {
        // Needs a browser. The view stays where it is when already in this part's layout or when
        // its present parent carries a true tag.
        final View webView = browser.getWebView();
        final BottomNavPaddingLayout bottomNavLayout = this.getBottomNavLayout();
        final ViewGroup viewGroup = (ViewGroup) webView.getParent();
        if (viewGroup == bottomNavLayout) {
            return;
        }
        if (viewGroup != null) {
            final Object tag = viewGroup.getTag();
            if (tag != null && (Boolean) tag) {
                return;
            }
            // The view is moved with its bottom margin reset to 0, which assumes FrameLayout
            // parameters. The bar is shown except on the start page.
            viewGroup.removeView(webView);
            ((FrameLayout.LayoutParams) webView.getLayoutParams()).bottomMargin = 0;
        }
        bottomNavLayout.addView(webView);
        bottomNavLayout.setBarVisible(!UrlUtils.isStartpageUrl(this.getCurrentUrl()));
    }

    void release() {
        // Acts only when both the layout and a browser exist; the next getBottomNavLayout then
        // creates a new layout.
        if (bottomNavLayout != null && browser != null) {
            bottomNavLayout.removeView(browser.getWebView());
            bottomNavLayout = null;
        }
    }

    void setFullscreenMode(final boolean b) {
        // Does nothing when the state is unchanged or there is no browser.
        if (fullscreen == b || browser == null) {
            return;
        }
        fullscreen = b;
        // Entering moves an external part into its layout and records the state in the layout's
        // tag, which moveToBottomNav checks, then applies night mode and any stored preload URL.
        if (fullscreen && this.isExternal()) {
            moveToBottomNav();
        }
        this.getBottomNavLayout().setTag(this.fullscreen);
        browser.setFullscreen(this.fullscreen);
        if (this.fullscreen) {
            this.applyNightMode();
            this.applyPendingUrl();
        }
    }

    public String getDescription() {
        return description;
    }

    @Override
    public void onHidden() {
        proxy.viewListener.onHidden();
    }

    @Override
    public void onTitle(final String title) {
        // Only marks that a navigation happened; the title passed in is not kept.
        freshNavigation = true;
    }

    @Override
    public Tab getNavigationState2() {
        return proxy.viewListener.getNavigationState2();
    }

    @Override
    public void onClosed() {
        if (isCurrent()) {
            proxy.viewListener.onClosed();
        }
    }

    void applyNightModeFlag(final boolean b) {
        if (browser != null) {
            browser.setNightMode(b);
        }
    }

    @Override
    public void onLoadStarted() {
        // Each new load needs the page script requested again.
        scriptRegistered = false;
    }

    /**
     * Lets the page take input while it is dragged into view, and stops it when dragged out.
     */
    void setPreviewState(final boolean interactive) {
        if (browser != null) {
            browser.setFocused(interactive);
        }
    }

    void setBrowserReleased(final boolean released) {
        if (browser != null) {
            browser.setReleased(released);
        }
    }

    boolean isActive() {
        return active;
    }

    void setActive(final boolean active) {
        // Only an actual change on a preview part notifies the proxy.
        if (this.active == active) {
            return;
        }
        this.active = active;
        if (this.isPreview()) {
            proxy.notifyPartsChanged();
        }
    }

    @Override
    public void onTabSwapped(final PageList pageList, final PageList pageList2) {
    }

    /**
     * Read-through view of another list whose entries come back as EntryWrapper, so their ids
     * carry this session's id; a null entry stays null.
     */
    class HistoryWrapper implements PageList {
        private final PageList list;

        HistoryWrapper(final PageList list) {
            this.list = list;
        }

        @Override
        public int size() {
            return list.size();
        }

        @Override
        public PageEntry getEntry(final int n) {
            final PageEntry entry = list.getEntry(n);
            return (entry == null) ? null : new EntryWrapper(entry);
        }

        @Override
        public int getSelectedIndex() {
            return list.getSelectedIndex();
        }
    }

    /**
     * Only getId differs from the wrapped entry; the other getters pass through unchanged.
     */
    class EntryWrapper implements PageEntry {
        private final PageEntry entry;

        EntryWrapper(final PageEntry entry) {
            this.entry = entry;
        }

        @Override
        public int getId() {
            return TabSession.this.encodeId(entry.getId());
        }

        @Override
        public String getTitle() {
            return entry.getTitle();
        }

        @Override
        public String getUrl() {
            return entry.getUrl();
        }

        @Override
        public String getDescription() {
            return entry.getDescription();
        }

        @Override
        public boolean isValid() {
            return entry.isValid();
        }
    }

    /**
     * WebView calls bridge methods on a background thread, so most of them hop to the main thread
     * through handler, and cancelPending drops that posted work when the bridge is replaced or the
     * browser detached. setOpenInNewTab, the orientation calls, the device queries and the ad
     * filter queries run on the calling thread.
     */
    class TabJsInterface extends JsInterface {
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Stays -1 until lockOrientation saves the screen rotation setting for unlockOrientation
         * to restore.
         */
        private int savedOrientation = -1;

        private TabJsInterface() {
        }

        void cancelPending() {
            handler.removeCallbacksAndMessages(null);
        }

        @JavascriptInterface
        public void preload(final String url, final String referrer) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    pushPendingUrl(url, referrer);
                }
            });
        }

        @JavascriptInterface
        public void historyGo(final int n) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the current part's page may move the pager's history.
                    if (isCurrent()) {
                        proxy.navigateTo(n);
                    }
                }
            });
        }

        @JavascriptInterface
        public void historyBack() {
            historyGo(-1);
        }

        @JavascriptInterface
        public void historyForward() {
            historyGo(1);
        }

        @JavascriptInterface
        public void historyPushState(final String s, final String s2) {
            if (browser != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        browser.pushHistoryState(s, s2);
                    }
                });
            }
        }

        @JavascriptInterface
        public void playVideo(final String name, final String url) {
            // Only network URLs are passed on as a play event.
            if (URLUtil.isNetworkUrl(url)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        EventDispatcher.post(new PlayVideoEvent(name, url));
                    }
                });
            }
        }

        @JavascriptInterface
        public void setFullscreen(final boolean fullscreen) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onSecureChanged(fullscreen);
                }
            });
        }

        @JavascriptInterface
        public void setOpenInNewTab() {
            proxy.cancelled = true;
        }

        @JavascriptInterface
        public void webTouchStart(final boolean b, final boolean focusable) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (browser == null) {
                        return;
                    }
                    // Touches stay blocked while the page asks for it or the browser is still
                    // loading.
                    setTouchBlocked(b || browser.isLoading());
                    if (isCurrent()) {
                        browser.setNightMode2(focusable);
                    }
                }
            });
        }

        @JavascriptInterface
        public void webTouchOver() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Touch is unblocked only once loading has finished.
                    if (browser != null && !browser.isLoading()) {
                        setTouchBlocked(false);
                    }
                }
            });
        }

        @JavascriptInterface
        public boolean lockOrientation() {
            final OperaMainActivity activity = SystemUtil.getActivity();
            savedOrientation = SettingsManager.getInstance().getScreenRotation().rotationValue;
            final int screenOrientationCode = DeviceInfoUtils.getScreenOrientationCode(activity);
            // Keeps code 9 when that is the reported orientation and otherwise requests 1; true
            // comes back when the requested code differs from the reported one.
            final int n = (screenOrientationCode == 9) ? 9 : 1;
            activity.setRequestedOrientation(n);
            browser.setTextZoom(n);
            return screenOrientationCode != n;
        }

        @JavascriptInterface
        public void unlockOrientation() {
            SystemUtil.getActivity().setRequestedOrientation(savedOrientation);
            browser.setTextZoom(savedOrientation);
        }

        @JavascriptInterface
        public void setHasMediaPlaying(final boolean focusable) {
            if (browser != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The browser is checked again because it may be detached before the
                        // posted work runs.
                        if (browser != null) {
                            onMediaStateChanged(focusable ? WebMediaPlayState.MediaPlaying : WebMediaPlayState.MediaInactive);
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void receiveCurrentEditText(final String s, final String s2) {
        }

        @JavascriptInterface
        public String getIMEIMD5() {
            // Gives an empty result unless the browser is a WebviewBrowserView whose current URL
            // passes the vendor domain check; magicGdi uses the same gate.
            if (!(browser instanceof WebviewBrowserView) || !WebViewUtils.isCurrentUrlInVendorDomain(((WebviewBrowserView) browser).getWebView2())) {
                return "";
            }
            return DeviceInfoUtils.getImeiHash();
        }

        @JavascriptInterface
        public String magicGdi() {
            if (!(browser instanceof WebviewBrowserView) || !WebViewUtils.isCurrentUrlInVendorDomain(((WebviewBrowserView) browser).getWebView2())) {
                return "";
            }
            return DeviceInfoUtils.buildEncodedDeviceInfo(SystemUtil.getContext(), true, false);
        }

        @JavascriptInterface
        public boolean shouldCheckUrlViaJS() {
            // True only below API level 11 while the ad filter is enabled; the two methods below
            // answer such page queries from AdFilterManager.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && AdFilterManager.getInstance().isEnabled();
        }

        @JavascriptInterface
        public String getSelectorsForDomain(final String domain) {
            return AdFilterManager.getInstance().getHiddenElementSelectors(domain);
        }

        @JavascriptInterface
        public boolean matchUrl(final String url, final int type, final String firstPartyUrl, final boolean isThirdParty) {
            return AdFilterManager.getInstance().shouldBlockRequest(url, type, firstPartyUrl, isThirdParty);
        }
    }
}
