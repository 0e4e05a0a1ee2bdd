/*
 * Splits one browser tab's navigation history into an ordered list of TabSession parts and shows
 * them as pages of a HistoryPager, which is the same object as the tab container. The flat history
 * is the parts' histories laid end to end: setActiveTab splits a flat list into parts and
 * getHistory joins them back, using per-part sizes. A preview part and a loading part live outside
 * the list and can appear as one extra last page. Most TabController calls go to the current
 * part's browser, or to a do-nothing stub when there is none. Non-external parts that lose focus
 * join a static list shared by every instance and capped by maxTabCount. An EventHandler is
 * registered at construction and unregistered in destroyBrowser, and setListener must run before
 * the paths that call the listener.
 */
package unnamed;

import com.opera.android.OpThemedToast;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.browser.webview.WebviewBrowserManager;
import com.opera.android.op.WebMediaPlayState;
import com.opera.android.op.WebReferrerPolicy;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.startpage.StartPageContainerView;
import com.opera.android.utilities.Check;
import com.opera.android.utilities.CommandLine;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;
import com.opera.base.ThreadUtils;
import com.tencent.mtt.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ProxyBrowserView implements TabController {

    /**
     * Counts constructed instances; each new object takes the next value as its instanceId, so ids
     * start at 1.
     */
    private static int instanceCounter;
    /**
     * Starts from the enable-remote-debugging command-line switch and is later overwritten by
     * FlagHolder events; turning it on collapses the tab to a single part.
     */
    static boolean remoteDebugging;

    /**
     * Every constructed view is added here and is removed again only in destroyBrowser.
     */
    private static ArrayList<ProxyBrowserView> instances;

    static {
        remoteDebugging = CommandLine.getInstance().hasSwitch("enable-remote-debugging");
        instances = new ArrayList<>();
    }

    /**
     * Cap used by storeRecentPart: an eviction happens only when historyParts holds exactly this
     * many parts and the browser is not Chromium.
     */
    private static int maxTabCount = 0;

    private final int instanceId = ++instanceCounter;
    TabListener viewListener;
    final BrowserTab container;
    private final HistoryPager pager;
    /**
     * Held outside parts; the pager adapter shows at most one of them, as an extra page at index
     * parts.size(), with the loading part taking precedence.
     */
    TabSession previewPart, loadingPart;
    /**
     * Ordered slices of the tab history; getCurrentHistoryIndex and navigateTo add up their sizes
     * to map a flat index onto a part.
     */
    final List<TabSession> parts;
    TabSession currentPart;
    /**
     * Static, so background parts from every tab share one list; setCurrentPart inserts at index
     * 0, so the most recently left part comes first.
     */
    static ArrayList<TabSession> historyParts = new ArrayList<>();
    boolean preloadEnabled = false;
    boolean compressionEnabled;
    /**
     * Set back to true by switchPart and stopLoading, and cleared when openUrlWithReferrer has to
     * open a loading part.
     */
    boolean freshNavigation = true;
    private final PartPagerAdapter pagerAdapter = new PartPagerAdapter();
    private final ProxyBrowserView.PageChangeListener pageChangeListener = new ProxyBrowserView.PageChangeListener();
    private boolean visible;
    private boolean searchEnabled;
    private boolean searchMenuShown;
    private boolean destroyed;
    private final Handler handler = new Handler();
    private boolean primed = true;
    /**
     * While true, openUrlWithReferrer, stopLoading, refreshTabs, reload, navigateTo and switchPart
     * return at once; onScrollStateChanged clears it when the scroll state returns to 0.
     */
    boolean animating;
    /**
     * The scroll, zoom and progress values are remembered here so openLoadingPart can copy them
     * onto the new loading part's browser.
     */
    private float scrollX;
    private float scrollY;
    private int zoomLevel;
    volatile boolean cancelled = false;
    private int loadProgress;
    /**
     * Written by setNightMode and passed on to each part through syncViewState.
     */
    private boolean actionBarVisible;
    /**
     * Exposed through isLoadingStarted, isWaitingForCommit and isProvisionalLoad; stopLoading
     * resets all three.
     */
    boolean navigated;
    boolean reloading;
    boolean goingForward;
    /**
     * Time of the last openLoadingPart; onPageProgress commits the loading part once 1000 ms have
     * passed since then.
     */
    private long lastNavigationTime;
    /**
     * Set when commitLoadingPart holds the loading part back behind the start-page placeholder;
     * onPendingFocus and the next commit clear it.
     */
    private boolean waitingForPlaceholder;
    private ProxyBrowserView.EventHandler eventHandler;

    public static void setMaxTabCount(int count) {
        maxTabCount = count;
    }

    public static int getMaxTabCount() {
        return maxTabCount;
    }
    public ProxyBrowserView(BrowserTab container, PageBrowser view) {
        this(container, view, null);
    }
    /**
     * The part is made current before container is assigned; that works because currentPart is
     * still null and visible is false, so setCurrentPart touches neither the container nor the
     * listener. The container must also be a HistoryPager, or the cast fails.
     */
    public ProxyBrowserView(BrowserTab container, PageBrowser view, TabSession part) {
        instances.add(this);

        parts = new ArrayList<>();
        if (part == null) {
            // Without a given part, a new one wraps the passed view, with the view's current title
            // handed to setUrl.
            part = new TabSession(this);
            part.setUrl(view.getCurrentTitle());
            part.attachBrowser(view);
        }
        parts.add(part);
        setCurrentPart(part, false);
        this.container = container;
        pager = (HistoryPager) container;
        pager.setDesktopMode(false);

        // Both settings are read once here and kept up to date by onSettingChanged.
        preloadEnabled = SettingsManager.getInstance().isPreloadEnabled();
        compressionEnabled = SettingsManager.getInstance().getBoolean("compression");

        this.eventHandler = new ProxyBrowserView.EventHandler();
        EventDispatcher.register(this.eventHandler);
    }

    /**
     * Rebuilds parts from a flat history. Each slice of the list becomes one part; the slice
     * holding the selected index reuses currentPart, and every other slice gets a new TabSession.
     * Example: indices {2, 3} with selected index 3 give a new part over entries 0 and 1, then
     * currentPart over entries 2 to 4 with local index 1. A null or empty history leaves
     * everything unchanged.
     */
    @Override
    public void setActiveTab(PageList history, boolean restored) {
        if (history == null || history.size() == 0) {
            return;
        }
        // Copied before clearing so the parts that are not reused can still be destroyed once the
        // new list is built.
        List<TabSession> oldParts = new ArrayList<>(parts);

        parts.clear();

        int[] indices;
        // A plain PageList carries no sizes, so each entry becomes its own one-entry part.
        if (history instanceof ExtendedPageList) {
            indices = ((ExtendedPageList) history).getIndices();
        } else {
            indices = new int[history.size()];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = 1;
            }
        }
        // An extended list without sizes is kept as a single part covering every entry.
        if (indices == null) {
            indices = new int[] {history.size()};
        }
        int globalSelectedIndex = history.getSelectedIndex();
        int index = 0;
        for (int item : indices) {
            TabSession part;
            ArrayPageList list;
            // True only for the one slice whose range [index, index + item) contains the selected
            // index.
            if (globalSelectedIndex >= index && globalSelectedIndex < index + item) {
                part = this.currentPart;
                int currentIndex = globalSelectedIndex - index;
                list = new ArrayPageList(currentIndex);

            } else {
                part = new TabSession(this);
                list = new ArrayPageList(0);
            }

            for (int i = index; i < index + item; i++) {
                list.addEntry(history.getEntry(i));
            }

            // Only the current part may load its slice right away, and then only when the listener
            // is not a TabCallbackAdapter; every other part just caches its slice.
            if (part == currentPart) {
                if (getViewListener() instanceof WebPageTab.TabCallbackAdapter) {
                    part.setCachedHistory(list);
                } else {
                    part.restoreHistory(list, restored);
                }
            } else {
                part.setCachedHistory(list);
            }
            parts.add(part);
            index += item;
        }

        // Old parts missing from the rebuilt list are destroyed, but currentPart is spared even if
        // no slice picked it.
        for (TabSession part : oldParts) {
            if (!parts.contains(part) && part != currentPart) {
                part.destroy();
            }
        }
        noOp();
        notifyPartsChanged();
    }

    static void noOp() {
    }

    /**
     * Makes the pager ask getCount and getItemPosition again, so pages are added, moved or dropped
     * to match parts, previewPart and loadingPart.
     */
    void notifyPartsChanged() {
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Detaches the current part's browser only when the part has neither the history flag nor the
     * external flag.
     */
    public void resumeCurrent() {
        final TabSession part = currentPart;
        if (part != null && !part.history && !part.isExternal()) {
            currentPart.detachBrowser(true);
        }
    }

    /**
     * Works across every instance because historyParts is static; the event handler calls it with
     * true 500 ms after a NightModeState event.
     */
    public static void unloadBackgroundParts(boolean all) {
        int active = 0;
        // Iterates a copy so detachBrowser may change historyParts. Pins protect at most two parts, and
        // only when all is false.
        for (TabSession part : (ArrayList<TabSession>) historyParts.clone()) {
            // Keep loaded parts and, unless unloading all, up to two pinned ones
            if (part.history || (!all && part.getProxy().visible && active < 2)) {
                active++;
                continue;
            }
            part.detachBrowser(true);
        }
        noOp();
    }

    boolean isChromium() {
        return getBrowserType() == BrowserController.BrowserType.Chromium;
    }

    /**
     * Unloads the background part with the highest score and removes it from historyParts. The
     * score is the incoming part's distanceTo the other, or the other's distanceFromCurrent when that
     * comparison is negative. While the current pick is pinned, an equal score replaces it, so
     * ties move away from pinned parts. Expects historyParts to hold at least one part.
     */
    static void evictLeastRecent(TabSession part) {
        TabSession leastRecent = null;
        int highestScore = -1;
        // Example: scores 2, 4, 4 where the first part scoring 4 belongs to a visible view: the
        // second 4 replaces it; if that view were not visible, the first 4 would stay.
        for (int i = 0; i < historyParts.size(); i++) {
            TabSession other = historyParts.get(i);
            int otherScore = part.distanceTo(other);
            if (otherScore < 0) {
                otherScore = other.distanceFromCurrent();
            }
            boolean higher;
            if (leastRecent != null && leastRecent.getProxy().visible) {
                higher = (otherScore >= highestScore);
            } else {
                higher = (otherScore > highestScore);
            }
            if (higher) {
                highestScore = otherScore;
                leastRecent = other;
            }
        }

        historyParts.remove(leastRecent);
        leastRecent.detachBrowser(true);
    }

    void loadPart(TabSession part) {
        bindPart(part, false);
    }

    /**
     * External parts get a newly created PageBrowserView for their URL, while others share the
     * container's own controller. With attached set and the tab still loading, the tab shows the
     * web view directly; setCurrentPart later puts the pager back as content.
     */
    void bindPart(TabSession part, boolean attached) {
        PageBrowser cp;
        if (part.isExternal()) {
            cp = PageBrowserView.create(container, part.getCurrentUrl(), getBrowserType());
        } else {
            cp = (PageBrowser) container.getController();
        }
        // Uses viewListener without a null check, so setListener must have run first.
        Tab navState = viewListener.getNavigationState2();
        if (!part.isExternal() && attached && navState.isLoading()) {
            navState.setContentView(cp.getWebView());
        }
        part.attachBrowser(cp);
        noOp();
    }

    /**
     * Reached from navigateTo(1) when no forward entry exists, so a swipe or forward command can
     * bring back a preview that has not been shown yet.
     */
    void reopenPreview() {
        if (previewPart != null && !previewPart.shown) {
            EventDispatcher.post(new ScrollRequestEvent(null, true));
            switchPart(previewPart, true);
        }
    }

    /**
     * Moves to another part. A switch to a preview or loading part first detaches the current part
     * and destroys every part after it, so the new part will follow the current one. While the
     * view is hidden the part is promoted directly; otherwise the pager moves to it and promotion
     * happens in onPageSelected.
     */
    private void switchPart(TabSession targetPart, boolean animate) {
        // Set before the animating check, so the flag is reset even when the switch is refused.
        freshNavigation = true;
        if (animating) {
            return;
        }

        // Switching to the part that is already current counts as a logic error; Check.fail flags
        // it and nothing changes.
        if (currentPart == targetPart) {
            OpLog.warning("ProxyBrowserView", "animatingToHistoryPart targetPart == mCurrentHistoryPart");
            Check.fail();
            return;
        }
        pauseAndResumeParts(currentPart, targetPart);

        // Detach the current part when switching to a preview or loading part
        if (targetPart.isPreview() || targetPart.isLoadingPart()) {
            reattachPart(currentPart);
        }

        // The target part is no longer a background part
        historyParts.remove(targetPart);

        // isPartSwitchAllowed returns false, so animating stays false here and the pager jumps
        // without animation.
        animating = isPartSwitchAllowed(targetPart);
        if (!visible) {
            promotePart(targetPart);
        } else {
            pager.setCurrentItem(pagerAdapter.getPartIndex(targetPart), animating);
            if (!animating) {
                dispatchLayoutEvents(isPreloadable(targetPart));
            }
        }
    }

    private boolean isPartSwitchAllowed(TabSession newPart) {
        return false;
    }

    private void selectPart(TabSession part) {
        setCurrentPart(part, true);
    }

    /**
     * Called just before the outgoing part is inserted, so the shared list never grows past
     * maxTabCount; distances are measured from the incoming part.
     */
    private void storeRecentPart(TabSession newPart) {
        int size = historyParts.size();
        if (size == maxTabCount && !isChromium()) {
            evictLeastRecent(newPart);
        }
    }

    /**
     * Swaps the current part. The outgoing one loses night mode, activity and desktop mode, and
     * its pending state is cleared. It goes to the front of historyParts unless it is external or
     * already there. The incoming one is activated to match visible, synced, and removed from
     * historyParts. For a global switch of a fresh part the title is sent at once and the full
     * state after a delay.
     */
    private void setCurrentPart(TabSession newPart, boolean isGlobal) {
        if (currentPart == newPart) {
            return;
        }
        if (currentPart != null) {
            getCurrentView().setNightMode(false);
            currentPart.setActive(false);
            getCurrentView().setDesktopMode(false);
            getCurrentView().getDeferredAction();
            if (getCurrentView().hasPendingState()) {
                getCurrentView().clearPendingState();
            }
            // External parts never go into the shared background list.
            if (!historyParts.contains(currentPart) && !currentPart.isExternal()) {
                storeRecentPart(newPart);
                historyParts.add(0, currentPart);
            }
        }
        currentPart = newPart;
        currentPart.pendingStart = false;
        currentPart.setActive(visible);
        getCurrentView().setDesktopMode(visible);
        syncViewState();
        if (visible) {
            // The swap of bindPart ends here: the tab shows its pager again, which holds the part.
            viewListener.getNavigationState2().setContentView(container.getView());
            if (!SystemUtil.getMainActivity().isEditing()) {
                container.getView().requestFocus();
            }
        }
        // The current part must never sit in the background list, where eviction could detach its
        // browser.
        historyParts.remove(currentPart);
        if (isGlobal && currentPart.freshNavigation) {
            // Opera UI pages dispatch their state at once; any other URL waits 1000 ms. Clearing
            // the handler first drops a dispatch still pending from an earlier switch, so only the
            // latest part reports.
            long delay = UrlUtils.isOperaUi(currentPart.getCurrentUrl()) ? 0 : 1000;
            handler.removeCallbacksAndMessages(null);
            viewListener.onTitleChanged(currentPart.title);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dispatchPartState();
                }
            }, delay);
        }
        noOp();
    }

    /**
     * Pushes the current part's scroll, shown, title, fullscreen and window state to the listener.
     * Skipped when the listener is null; destroyBrowser also removes queued runs before clearing
     * it.
     */
    private void dispatchPartState() {
        if (viewListener != null) {
            // The part's history index is passed through encodeId before it reaches
            // onWindowOpened.
            int index = currentPart.encodeId(currentPart.historyIndex);
            viewListener.onScrollStateChanged(currentPart.scrolling);
            if (currentPart.shown) {
                viewListener.onShown();
            }
            if (currentPart.title != null) {
                viewListener.onTitleChanged(currentPart.title);
            }
            viewListener.onFullscreenChanged(currentPart.isActive());
            viewListener.onWindowOpened(index, currentPart.getCurrentUrl(), currentPart.requestUrl, currentPart.getDescription(), currentPart.external, currentPart.userGesture);
        }
    }

    /**
     * Opens url in a new loading part. Any old preview and loading part are dropped, and the
     * current part is detached with every later part removed, so the loading part will follow the
     * current one. The new browser takes the remembered zoom, scroll, progress and the old view's
     * security state as theme before loading starts.
     */
    void openLoadingPart(String url, BrowserController.OpenSource source, String referrer) {
        discardPreview();
        discardLoadingPart();
        reattachPart(currentPart);

        loadingPart = new TabSession(this, url);
        loadingPart.pendingStart = true;
        // With a WebviewBrowserManager container the part is bound as attached, so a loading tab
        // shows its web view directly; any other container binds it unattached.
        if (container instanceof WebviewBrowserManager) {
            bindPart(loadingPart, true);
        } else {
            loadPart(loadingPart);
        }

        PageBrowser view = loadingPart.browser;
        PageBrowser oldView = getCurrentView();
        view.setZoomLevel(zoomLevel);
        view.setScrollPosition(scrollX, scrollY);
        view.setLoadProgress(loadProgress);
        view.setTheme(oldView.getSecurityState());

        syncViewState();

        // Starts the 1000 ms clock that onPageProgress uses to commit the part even if progress
        // stays low.
        lastNavigationTime = System.currentTimeMillis();
        view.openUrlWithReferrer(url, source, referrer);
    }

    /**
     * The adapter is notified only when the discarded part had the history flag, because only then
     * did getCount count it as the extra page. The listener is then reset to the current part's
     * fullscreen state and URL, so viewListener must be set.
     */
    void discardLoadingPart() {
        if (loadingPart != null) {
            boolean loaded = loadingPart.history;
            loadingPart.destroy();
            loadingPart = null;
            if (loaded) {
                notifyPartsChanged();
            }
            viewListener.onFullscreenChanged(false);
            viewListener.onUrlChanged(currentPart.getDescription());
        }
    }

    void discardPreview() {
        dropPreview(false);
    }

    /** Drops the pending navigation entry: the loading part not yet committed. The preview stays. */
    void discardPendingEntry() {
        discardLoadingPart();
    }

    /**
     * Destroys the preview and refreshes the pager. When removed is true and the listener is a
     * Tab, a toast is shown and a TabUnloadEvent is posted for that tab.
     */
    void dropPreview(boolean removed) {
        if (previewPart != null) {
            previewPart.destroy();
            previewPart = null;
            notifyPartsChanged();
            if (removed && viewListener instanceof Tab) {
                showDisposedTip();
                EventDispatcher.post(new TabUnloadEvent((Tab) viewListener));
            }
        }
    }

    /**
     * Replaces any earlier preview with a new part that loads url unattached. It is flagged as
     * history and set active; while active it is not counted as an extra pager page.
     */
    public void showPreview(String url, String referrer) {
        discardPreview();
        previewPart = new TabSession(this, url);
        previewPart.pendingUrl = url;
        loadPart(previewPart);
        previewPart.browser.openUrlWithReferrer(url, BrowserController.OpenSource.Link, referrer);
        previewPart.history = true;
        previewPart.setActive(true);
    }

    /**
     * Ready when the preview exists and either still has freshNavigation set or is no longer
     * active.
     */
    public boolean isPreviewReady() {
        return previewPart != null && (previewPart.freshNavigation || !previewPart.isActive());
    }

    /**
     * Maps the current part to a flat index: the sizes of all earlier parts plus its own selected
     * index. Example: sizes 3 and 4, current second part with selected 1, gives 3 + 1 = 4. If the
     * current part is not in parts, Check.fail flags it and -1 comes back.
     */
    private int getCurrentHistoryIndex() {
        int index = 0;
        for (TabSession part : parts) {
            PageList history = part.getHistory();
            if (part == currentPart) {
                return index + history.getSelectedIndex();
            }
            index += history.size();
        }

        Check.fail();
        return -1;
    }

    /**
     * Preview and loading parts join the end of parts. Their field is cleared and the adapter
     * notified before selection, so getPartIndex and getCount stop treating them as the extra
     * page. The part's queued actions run only after it has been selected.
     */
    void promotePart(TabSession part) {
        TabSession toDispose = null;
        if (part.isPreview()) {
            parts.add(part);
            toDispose = previewPart;
            previewPart = null;
            notifyPartsChanged();
        } else if (part.isLoadingPart()) {
            parts.add(part);
            toDispose = loadingPart;
            loadingPart = null;
            notifyPartsChanged();
        }
        // selectPart makes the part current through setCurrentPart with isGlobal true, so the
        // delayed state dispatch can fire.
        selectPart(part);
        if (toDispose != null) {
            toDispose.runPendingActions();
        }
    }

    /**
     * True only when a preview exists whose freshNavigation is false; onSettingChanged drops such
     * a preview when preload is turned off.
     */
    public boolean hasPendingEntry() {
        return (previewPart != null && !previewPart.freshNavigation);
    }

    /**
     * Commits the loading part into the pager. A failed part is discarded unless forced or on
     * Chromium. A healthy part is held back while the tab is loading and the placeholder is shown.
     * In that case waitingForPlaceholder is set, and onPendingFocus retries with force once the
     * start page's loaded StartPageUpdateEvent arrives. On a low-end device the part is
     * never held back.
     */
    void commitLoadingPart(boolean force) {
        if (loadingPart == null) {
            return;
        }
        // While still waiting and the placeholder is on screen the call is ignored and the flag
        // stays set, so only a later call can end the wait.
        if (waitingForPlaceholder && isPlaceholderShown()) {
            return;
        }
        // A failed part that is forced, or any failed part on Chromium, stays as the loading part
        // without being shown; either way the wait flag is cleared below.
        if (loadingPart.hasFailed()) {
            if (!force) {
                if (!isChromium()) {
                    discardLoadingPart();
                }
            }
        } else {
            if (!DeviceInfoUtils.isLowEndDevice(SystemUtil.getContext()) && viewListener.getNavigationState2().isLoading() && isPlaceholderShown()) {
                waitingForPlaceholder = true;
                EventDispatcher.post(new StartPageUpdateEvent(false, null));
                return;
            }
            // The history flag has to be set before the adapter refresh, because getCount counts
            // the loading part as the extra page only then, and switchPart needs that page to
            // exist.
            loadingPart.history = true;
            notifyPartsChanged();
            switchPart(loadingPart, true);
        }
        waitingForPlaceholder = false;
    }


    /**
     * True only when the tab view holds a waiting_place_holder view that is actually on screen.
     */
    private boolean isPlaceholderShown() {
        View holder = container.getView().findViewById(R.id.waiting_place_holder);
        return holder != null && holder.isShown();
    }

    void commitLoadingPartNow() {
        commitLoadingPart(false);
    }

    /**
     * The part must be in parts; otherwise trimPartsAfter flags an error and nothing is removed.
     */
    private void reattachPart(TabSession part) {
        part.detach();
        trimPartsAfter(part);
    }

    boolean isWebview() {
        return getBrowserType() == BrowserController.BrowserType.Webview;
    }

    /**
     * Removes and destroys every part after the given one, from the end backwards. Example: five
     * parts and the part at index 1 remove indices 4, 3 and 2. The adapter is notified only when
     * something was removed.
     */
    void trimPartsAfter(TabSession part) {
        int index = parts.indexOf(part);
        if (index < 0) {
            Check.fail();
            return;
        }
        boolean trimmed = false;
        for (int i = parts.size() - 1; i > index; i--) {
            parts.remove(i).destroy();
            trimmed = true;
        }
        if (trimmed) {
            notifyPartsChanged();
        }
    }



    public TabListener getViewListener() {
        return viewListener;
    }

    @Override
    public void setListener(TabListener listener) {
        viewListener = listener;
    }

    public BrowserTab getContainer() {
        return container;
    }

    /**
     * Activation is the same as desktop mode here: it toggles visible and rebinds the pager.
     */
    public void setActive(boolean enabled) {
        setDesktopMode(enabled);
    }

    public boolean isAudible() {
        return currentPart != null && currentPart.mediaState == WebMediaPlayState.MediaPlaying;
    }

    @Override
    public void setTabIndex(int index) {
        getCurrentView().setTabIndex(index);
    }

    /**
     * Stores visibility. On show, the adapter and page callback are bound again and the pager
     * jumps to the current part's index. On hide, a loading part's web view is handed to the tab
     * as its overlay view. The current part then follows the new state.
     */
    @Override
    public void setDesktopMode(boolean enabled) {
        visible = enabled;
        showPreloadTip();
        if (enabled) {
            pager.setAdapter(pagerAdapter);
            pager.setPageCallback(pageChangeListener);
            pager.setCurrentItem(parts.indexOf(currentPart));
        } else {
            // Each link is checked because the loading part may have no browser yet, and a browser
            // may have no web view.
            if (loadingPart != null && (loadingPart.browser != null) && (loadingPart.browser.getWebView() != null)) {
                viewListener.getNavigationState2().setOverlayView(loadingPart.browser.getWebView());
            }
        }
        if (currentPart != null) {
            currentPart.setActive(enabled);
            getCurrentView().setDesktopMode(enabled);
            syncViewState();
        }
    }

    /**
     * Shows the preload toast at most once: it needs a visible view with a ready preview, and
     * turning the setting off afterwards stops it from showing again.
     */
    void showPreloadTip() {
        if (visible && isPreviewReady() && SettingsManager.getInstance().shouldShowPreloadTip()) {
            OpThemedToast.makeText(SystemUtil.getMainActivity(), R.string.preload_toast_tip, Toast.LENGTH_LONG).show();
            SettingsManager.getInstance().setShowPreloadTip(false);
        }
    }

    /**
     * Passing null as exceptPart destroys every part in the list.
     */
    private static void destroyPartsExcept(List<TabSession> parts, TabSession exceptPart) {
        for (TabSession part : parts) {
            if (part != exceptPart) {
                part.destroy();
            }
        }
    }

    /**
     * Joins the parts into one flat, read-only list. Sizes and the selected index are fixed at
     * call time; entries are read on demand from the PageList objects collected here. getIndices
     * returns the per-part sizes, which setActiveTab uses to split the list back into the same
     * parts. Example: sizes 2 and 3 with the second part current at 1 give size 5, selected 3,
     * indices {2, 3}.
     */
    @Override
    public PageList getHistory() {
        final int[] indices = new int[parts.size()];
        final PageList[] histories = new PageList[parts.size()];

        int size = 0;
        int selectedIndex = 0;
        for (int index = 0; index < parts.size(); index++) {
            TabSession part = parts.get(index);
            PageList h = part.getHistory();
            if (currentPart == part) {
                selectedIndex = size + h.getSelectedIndex();
            }
            indices[index] = h.size();
            histories[index] = h;
            size += indices[index];
        }

        final int finalSize = size;
        final int finalSelectedIndex = selectedIndex;
        return new ExtendedPageList() {
            @Override
            public int size() {
                return finalSize;
            }

            @Override
            public PageEntry getEntry(int index) {
                // Walks the parts, subtracting each size until the index falls inside one; an
                // index past the end reaches Check.fail and returns null.
                for (PageList part : histories) {
                    if (index < part.size()) {
                        return part.getEntry(index);
                    }
                    index -= part.size();
                }
                Check.fail();
                return null;
            }

            @Override
            public int getSelectedIndex() {
                return finalSelectedIndex;
            }

            @Override
            public int[] getIndices() {
                return indices;
            }

            @Override
            public boolean isReadOnly() {
                return true;
            }
        };
    }

    /**
     * Shown when a preview is thrown away while the view is visible; it also turns the preload tip
     * setting off.
     */
    private void showDisposedTip() {
        if (visible) {
            OpThemedToast.makeText(SystemUtil.getMainActivity(), R.string.preload_disposed_toast_tip, Toast.LENGTH_LONG).show();
            SettingsManager.getInstance().setShowPreloadTip(false);
        }
    }

    @Override
    public void openUrl(String url, BrowserController.OpenSource source) {
        openUrlWithReferrer(url, source, null);
    }

    /**
     * Ignored while a switch animates. With cached history, the same URL restores the cache and
     * any other URL opens a loading part. Otherwise a URL the current part accepts loads in place,
     * and a rejected one opens a loading part, with a scroll request posted first for Opera UI
     * URLs. The preview is dropped and navigated set on every path past the animating check.
     */
    @Override
    public void openUrlWithReferrer(String url, BrowserController.OpenSource source, String referrer) {
        if (animating) {
            return;
        }
        if (currentPart.hasCachedHistory()) {
            if (url.equals(currentPart.getCurrentUrl())) {
                currentPart.applyCachedHistory();
            } else {
                freshNavigation = false;
                openLoadingPart(url, source, referrer);
            }
        } else {
            if (currentPart.shouldAllowUrl(url)) {
                // A part still loading (a new tab's start page) gives way to the page loaded here.
                discardLoadingPart();
                getCurrentView().openUrlWithReferrer(url, source, referrer);
            } else {
                if (UrlUtils.isOperaUi(url)) {
                    EventDispatcher.post(new ScrollRequestEvent(null, true));
                }
                freshNavigation = false;
                openLoadingPart(url, source, referrer);
            }
        }
        discardPreview();
        navigated = true;
    }

    /**
     * True when no part switch is animating; reload and navigateTo proceed only then.
     */
    private boolean isAnimationLocked() {
        return !animating;
    }

    /**
     * Steps back one entry inside the current part when it can go back. Otherwise it switches to
     * the previous part, if there is one. That part's position is set to the number of entries
     * after its selected one, for example 2 for size 4 and selected 1.
     */
    @Override
    public void reload() {
        if (!isAnimationLocked()) {
            return;
        }
        discardLoadingPart();
        EventDispatcher.post(new ScrollRequestEvent(null, true));
        if (currentPart.canGoBack()) {
            currentPart.goBack();
        } else {
            TabSession previous = getPreviousPart();
            if (previous == null) {
                return;
            }
            PageList history = previous.getHistory();
            previous.setPosition(history.size() - history.getSelectedIndex() - 1);
            switchPart(previous, false);
        }
    }

    /**
     * Returns null for the first part, and also when the current part is not in parts, since
     * indexOf then gives -1.
     */
    TabSession getPreviousPart() {
        int p = parts.indexOf(currentPart);
        return p > 0 ? parts.get(p - 1) : null;
    }

    /**
     * Moves offset entries through the flat history. Offset 1 with nothing ahead reopens the
     * preview instead. The target flat index is found in the part that holds it; that part's
     * position is set to the target minus its selected index, and a switch happens only if the
     * part is inactive. Example: sizes 3 and 4, flat index 2, offset 1: the target is 3, so the
     * second part gets 0 minus its selected index. Targets outside the history do nothing.
     */
    public void navigateTo(int offset) {
        if (!isAnimationLocked()) {
            return;
        }
        EventDispatcher.post(new ScrollRequestEvent(null, true));
        if (offset == 1 && !canGoForward()) {
            reopenPreview();
            return;
        }
        discardLoadingPart();
        if (offset > 0) {
            goingForward = true;
        }
        int index = getCurrentHistoryIndex() + offset;

        for (TabSession part : parts) {
            PageList history = part.getHistory();
            if (index < history.size()) {
                part.setPosition(index - history.getSelectedIndex());
                if (!part.isActive()) {
                    switchPart(part, offset > 0);
                }
                return;
            }
            index -= history.size();
        }
    }

    /**
     * The page's preload hooks are told of the pause and resume through script; a loading part is
     * given neither night mode nor the resume call.
     */
    private void pauseAndResumeParts(TabSession part, TabSession newPart) {
        part.runScript("if('__opera__preload' in window){ __opera__preload.onPagePaused();}");
        if (!newPart.isLoadingPart()) {
            newPart.applyNightMode();
            newPart.runScript("if('__opera__preload' in window){__opera__preload.onPageResumed();}");
        }
    }

    /**
     * Because && binds tighter than ||, the check for a later part runs even when the current part
     * has no forward entry.
     */
    @Override
    public boolean canGoForward() {
        return currentPart != null && currentPart.canGoForward() || parts.indexOf(currentPart) < (parts.size() - 1);
    }

    @Override
    public boolean canGoBack() {
        // True when an entry stands before the current one, in this part or in an earlier one (a
        // new tab's first part, empty, holds none).
        return currentPart != null && (currentPart.canGoBack() || getCurrentHistoryIndex() > 0);
    }

    @Override
    public boolean isIncognito() {
        return getCurrentView().isIncognito();
    }

    /**
     * Ignored while animating; otherwise it drops the loading part, stops the current view and
     * resets the navigation flags.
     */
    @Override
    public void stopLoading() {
        if (animating) {
            return;
        }
        discardLoadingPart();
        getCurrentView().stopLoading();
        freshNavigation = true;
        navigated = false;
        reloading = false;
        goingForward = false;
    }

    /**
     * A part with cached history restores that cache instead of going back, and the view goes back
     * only when its own history is not empty. reloading is set on every path, so
     * isWaitingForCommit then reports true.
     */
    @Override
    public void goBack() {
        discardLoadingPart();
        if (currentPart.hasCachedHistory()) {
            currentPart.applyCachedHistory();
        } else if (getCurrentView().getHistory().size() > 0) {
            getCurrentView().goBack();
        }
        reloading = true;
    }

    public String getCurrentUrl() {
        return currentPart != null ? currentPart.getCurrentUrl() : "";
    }

    /**
     * Marks the browsers of all parts released, keeping the parts and their history.
     */
    public void release() {
        for (TabSession part : parts) {
            part.setBrowserReleased(true);
        }
        if (loadingPart != null) {
            loadingPart.setBrowserReleased(true);
        }
        if (previewPart != null) {
            previewPart.setBrowserReleased(true);
        }
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }

    /**
     * Tears down in order: queued state dispatches are cancelled, the instance leaves the
     * registry, and the loading part, preview and every part are destroyed. The loading part is
     * discarded before viewListener is cleared, because discarding it calls the listener.
     * destroyed is true only during this teardown and false again at the end.
     */
    @Override
    public void destroyBrowser() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        instances.remove(this);

        discardLoadingPart();
        discardPreview();
        destroyPartsExcept(parts, null);
        parts.clear();
        notifyPartsChanged();
        EventDispatcher.unregister(eventHandler);
        eventHandler = null;

        viewListener = null;
        currentPart = null;
        destroyed = false;
    }

    /**
     * From here most TabController calls go straight to getCurrentView, so without a current
     * browser they hit the NullPart stub and do nothing or return defaults.
     */
    @Override
    public boolean isReady() {
        return getCurrentView().isReady();
    }

    @Override
    public void refreshTabs(BrowserController.TabCallback callback, BrowserController.RefreshMode mode, int type, BrowserController.ViewSizeMode viewSizeMode) {
        if (animating) {
            return;
        }
        getCurrentView().refreshTabs(callback, mode, type, viewSizeMode);
    }

    @Override
    public Runnable getDeferredAction() {
        return getCurrentView().getDeferredAction();
    }

    @Override
    public boolean isUrlAllowed(String url) {
        return getCurrentView().isUrlAllowed(url);
    }

    @Override
    public boolean isFullscreen() {
        return getCurrentView().isFullscreen();
    }

    @Override
    public void navigateTo(String url) {
        getCurrentView().navigateTo(url);
    }

    @Override
    public void hideToolbar() {
        getCurrentView().hideToolbar();
    }

    @Override
    public void showToolbar() {
        getCurrentView().showToolbar();
    }

    @Override
    public void focusAddressBar() {
        getCurrentView().focusAddressBar();
    }

    @Override
    public void hideKeyboard() {
        getCurrentView().hideKeyboard();
    }

    @Override
    public boolean handleBackKey(boolean longPress) {
        return getCurrentView().handleBackKey(longPress);
    }

    @Override
    public void pauseBrowser() {
        getCurrentView().pauseBrowser();
    }

    @Override
    public void resumeBrowser() {
        getCurrentView().resumeBrowser();
    }

    @Override
    public void saveState() {
        getCurrentView().saveState();
    }

    @Override
    public void restoreState() {
        getCurrentView().restoreState();
    }

    @Override
    public BrowserController.BrowserType getBrowserType() {
        return getCurrentView().getBrowserType();
    }

    @Override
    public void setContextMenu(ContextMenuBuilder builder) {
        getCurrentView().setContextMenu(builder);
    }

    @Override
    public void clearContextMenu(ContextMenuBuilder builder) {
        getCurrentView().clearContextMenu(builder);
    }

    @Override
    public void setViewportSize(int width, int height) {
        getCurrentView().setViewportSize(width, height);
    }

    @Override
    public void setMargins(int left, int right) {
        getCurrentView().setMargins(left, right);
    }

    @Override
    public void setTheme(int theme) {
        getCurrentView().setTheme(theme);
    }

    /**
     * The flag is stored and spread to every part through syncViewState rather than sent to the
     * current view alone.
     */
    @Override
    public void setNightMode(boolean nightModeEnabled) {
        actionBarVisible = nightModeEnabled;
        syncViewState();
    }

    /**
     * The current part gets the flag as it is, while the loading and preview parts also get it
     * whenever the view is visible. currentPart must not be null here.
     */
    void syncViewState() {
        currentPart.applyNightModeFlag(actionBarVisible);
        if (loadingPart != null) {
            loadingPart.applyNightModeFlag(actionBarVisible || visible);
        }
        if (previewPart != null) {
            previewPart.applyNightModeFlag(actionBarVisible || visible);
        }
    }

    @Override
    public void setLoadProgress(int progress) {
        // Remembered as well as forwarded, so a later loading part starts from the same value.
        loadProgress = progress;
        getCurrentView().setLoadProgress(progress);
    }

    @Override
    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
        getCurrentView().setZoomLevel(zoomLevel);
    }

    @Override
    public void setScrollPosition(float x, float y) {
        scrollX = x;
        scrollY = y;
        getCurrentView().setScrollPosition(x, y);
    }

    @Override
    public void reloadPage() {
        getCurrentView().reloadPage();
    }

    @Override
    public void setToolbarVisibility(Tab.ToolbarVisibility type, boolean reset) {
        getCurrentView().setToolbarVisibility(type, reset);
    }

    @Override
    public void loadUrlWithPolicy(String url, boolean isBookmarklet, String originalUrl, String jsCode, WebReferrerPolicy policy, boolean isSpdyEnabled) {
        getCurrentView().loadUrlWithPolicy(url, isBookmarklet, originalUrl, jsCode, policy, isSpdyEnabled);
    }

    @Override
    public View getWebView() {
        return getCurrentView().getWebView();
    }

    /**
     * True only in portrait, for a preloadable part whose view contains a start page that is not
     * expanded.
     */
    private boolean shouldCarryStartPage(TabSession part) {
        boolean portrait = DeviceInfoUtils.isPortrait(SystemUtil.getContext());
        boolean preloadable = isPreloadable(part);
        if (preloadable && portrait) {
            StartPageContainerView startPage = (StartPageContainerView) part.getView().findViewById(R.id.startpage);
            return startPage != null && (!startPage.isExpanded());
        }
        return false;
    }

    /**
     * A part counts as preloadable only if it has a browser, is external, shows a start-page URL
     * and has a view.
     */
    private boolean isPreloadable(TabSession part) {
        return part.browser != null && part.isExternal() && UrlUtils.isStartpageUrl(part.getCurrentUrl()) && part.getView() != null;
    }

    /**
     * A new NullPart is made on each call without a browser, so anything set on it is lost at
     * once.
     */
    public PageBrowser getCurrentView() {
        if (currentPart != null && currentPart.browser != null) {
            return currentPart.browser;
        }
        return new NullPart();
    }

    public boolean isFreshNavigation() {
        return freshNavigation;
    }

    public boolean isWaitingForCommit() {
        return reloading;
    }

    public boolean isLoadingStarted() {
        return navigated;
    }

    public boolean isProvisionalLoad() {
        return goingForward;
    }

    /**
     * Stops the current view; with no current browser the stub does nothing.
     */
    public void commitContent() {
        getCurrentView().stop();
    }

    public boolean isBusy() {
        return getCurrentView().isLoading();
    }

    /**
     * An uncommitted loading part is forced into the pager once it reaches half progress or 1000
     * ms after openLoadingPart. Example: progress 0.3 at 1200 ms commits it; progress 0.3 at 400
     * ms does not. Every call also reports the progress through onZoom.
     */
    public void onPageProgress(TabSession part, double progress) {
        if (part.isLoadingPart() && !part.history && !animating) {
            // show loading part if needed
            if (progress >= 0.5 || System.currentTimeMillis() - lastNavigationTime >= 1000) {
                commitLoadingPart(true);
            }
        }
        viewListener.onZoom(progress);
    }

    public void injectInputText(String input) {
        // JSONObject.quote wraps the input in double quotes and escapes it, so it forms one
        // JavaScript string argument.
        String js = "DrarinoIme.setCurrentInputText(" + JSONObject.quote(input) + ");";
        currentPart.runScript(js);
    }

    @Override
    public int getLoadProgress() {
        return getCurrentView().getLoadProgress();
    }

    @Override
    public boolean hasPage() {
        return getCurrentView().hasPage();
    }

    /**
     * Collapses the tab to the current part alone. Other parts' browsers are detached and the
     * parts destroyed, the loading part is discarded, and the pager is refreshed to a single page.
     */
    private void resetToSingleTab() {
        for (int i = 0; i < parts.size(); i++) {
            TabSession part = parts.get(i);
            if (part != currentPart) {
                part.detachBrowser(false);
            }
        }
        discardLoadingPart();
        destroyPartsExcept(parts, currentPart);
        parts.clear();
        parts.add(currentPart);
        notifyPartsChanged();
    }

    /**
     * Subscribes to dispatcher events for the lifetime of this view; its handlers read and change
     * the outer view's state.
     */
    class EventHandler {

        private EventHandler() {
        }

        @Subscribe
        public void onSearchEvent(SearchStateEvent event) {
            searchEnabled = event.enabled;
        }

        @Subscribe
        public void onMenuEvent(SearchMenuEvent event) {
            searchMenuShown = event.visible;
        }

        /**
         * Turning preload off drops a preview with a pending entry; turning it on makes the
         * current part apply its pending URL. A compression change only refreshes the stored flag.
         */
        @Subscribe
        public void onSettingChanged(SettingChangedEvent event) {
            if (event.key.equals("preload")) {
                preloadEnabled = SettingsManager.getInstance().isPreloadEnabled();
                if (!preloadEnabled) {
                    if (hasPendingEntry()) {
                        discardPreview();
                    }
                } else {
                    currentPart.applyPendingUrl();
                }
            } else if (event.key.equals("compression")) {
                compressionEnabled = SettingsManager.getInstance().getBoolean("compression");
            } else if (event.key.equals("gesture_navigation")) {
            }
        }

        /**
         * On a visible view the night mode is applied again to the current, preview and loading
         * parts. 500 ms later all background parts of every tab are unloaded, pinned ones
         * included.
         */
        @Subscribe
        public void onNetworkChanged(NightModeState event) {
            if (visible) {
                currentPart.applyNightMode();
                if (previewPart != null) {
                    previewPart.applyNightMode();
                }
                if (loadingPart != null) {
                    loadingPart.applyNightMode();
                }
            }
            ThreadUtils.postOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    unloadBackgroundParts(true);
                }
            }, 500);
        }

        /**
         * The script runs only when the event's first value is a non-empty string equal to the
         * current part's URL.
         */
        @Subscribe
        public void onTextInput(StringPair event) {
            if (!TextUtils.isEmpty(event.first)
                    && event.first.equals(currentPart.getCurrentUrl())) {
                currentPart.runScript(event.second);
            }
        }

        /**
         * Stores the new debugging state; when it turns on, the tab is reduced to its current
         * part.
         */
        @Subscribe
        public void onRemoteDebuggingChanged(FlagHolder event) {
            remoteDebugging = event.active;
            if (remoteDebugging) {
                resetToSingleTab();
            }
        }

        @Subscribe
        public void onPendingFocus(StartPageUpdateEvent event) {
            // The start page posts a loaded update once its placeholder is finished.
            if (waitingForPlaceholder && event.loaded) {
                waitingForPlaceholder = false;
                commitLoadingPart(true);
            }
        }

        @Subscribe
        public void onIgnoredEvent(IgnoredEvent event) {
        }
    }

    /**
     * With the start page carried, a scroll request is posted and the animation aligns to the
     * start-page placeholder; otherwise it aligns to the action bar. Both paths then switch the
     * offset state off and reset the offset to 0.
     */
    private void dispatchLayoutEvents(boolean shouldCarryStartPage) {
        if (shouldCarryStartPage) {
            EventDispatcher.post(new ScrollRequestEvent(null, true, false, true));
        }
        EventDispatcher.post(new AnimationUpdateEvent(shouldCarryStartPage ? AnimationUpdateEvent.UpdateType.ALIGN_TO_STARTPAGE_PLACEHOLDER : AnimationUpdateEvent.UpdateType.ALIGN_TO_ACTION_BAR));
        EventDispatcher.post(new OffsetStateEvent(false));
        EventDispatcher.post(new OffsetEvent(0));
    }

    /**
     * Stub browser returned by getCurrentView when there is no current browser: each call does
     * nothing or returns null, false or zero, so forwarding calls need no null checks.
     */
    class NullPart implements PageBrowser {

        private NullPart() {
        }

        @Override
        public void setTabIndex(int index) {

        }

        @Override
        public void navigateByOffset(int offset) {
        }

        @Override
        public void onRestore() {
        }

        @Override
        public void onLowMemory() {
        }

        @Override
        public void setDesktopMode2(boolean isDesktopMode) {
        }

        @Override
        public HistoryList getStateAsList() {
            return null;
        }

        @Override
        public void setScrollPosition(float x, float y) {

        }

        @Override
        public void setNightMode2(boolean isPrivateMode) {

        }

        @Override
        public void setReleased(boolean released) {

        }

        @Override
        public void pushHistoryState(String url, String title) {
        }

        @Override
        public void addJsInterface(Object jsHandler, String name) {
        }

        @Override
        public void setTextZoom(int textZoom) {
        }

        @Override
        public String getCurrentTitle() {
            return null;
        }

        @Override
        public int getSecurityState() {
            return 0;
        }

        @Override
        public boolean isLoading() {
            return false;
        }

        @Override
        public void setFocused(boolean enable) {
        }

        @Override
        public boolean isSecure() {
            return false;
        }

        @Override
        public int getMaxProgress() {
            return 0;
        }

        @Override
        public void refreshTabs(BrowserController.TabCallback viewListener, BrowserController.RefreshMode mode, int initialIndex, BrowserController.ViewSizeMode viewSizeMode) {
        }

        @Override
        public void setViewportSize(int width, int height) {
        }

        @Override
        public boolean hasPendingState() {
            return false;
        }

        @Override
        public void setListener(TabController.TabListener listener) {
        }

        @Override
        public void setContextMenu(ContextMenuBuilder builder) {
        }

        @Override
        public void setActiveTab(PageList state, boolean restored) {
        }

        @Override
        public void restoreFromList(HistoryList state) {
        }

        @Override
        public void openUrl(String url, BrowserController.OpenSource source) {
        }

        @Override
        public void openUrlWithReferrer(String url, BrowserController.OpenSource source, String referrer) {
        }

        @Override
        public void loadUrlWithPolicy(String url, boolean isBookmarklet, String originalUrl, String jsCode, WebReferrerPolicy policy, boolean isSpdyEnabled) {
        }

        @Override
        public void setDesktopMode(boolean enabled) {
        }

        @Override
        public PageList getHistory() {
            return null;
        }

        @Override
        public void setTheme(int theme) {
        }

        @Override
        public void setMargins(int left, int right) {
        }

        @Override
        public void clearContextMenu(ContextMenuBuilder builder) {
        }

        @Override
        public void setNightMode(boolean nightModeEnabled) {
        }

        @Override
        public boolean isUrlAllowed(String currentUrl) {
            return false;
        }

        @Override
        public void setToolbarVisibility(Tab.ToolbarVisibility visibility, boolean reset) {
        }

        @Override
        public void reload() {
        }

        @Override
        public void setLoadProgress(int progress) {
        }

        @Override
        public void setZoomLevel(int zoomLevel) {
        }

        @Override
        public boolean handleBackKey(boolean longpress) {
            return false;
        }

        @Override
        public void navigateTo(String url) {
        }

        @Override
        public boolean isIncognito() {
            return false;
        }

        @Override
        public void setFullscreen(boolean enabled) {
        }

        @Override
        public boolean shouldIntercept(boolean back, boolean popStack, boolean hide) {
            return false;
        }

        @Override
        public boolean isUrlBlocked(String url) {
            return false;
        }

        @Override
        public boolean canGoForward() {
            return false;
        }

        @Override
        public boolean canGoBack() {
            return false;
        }

        @Override
        public void stopLoading() {
        }

        public void setSelected(boolean selected) {
        }

        @Override
        public void goBack() {
        }

        @Override
        public Runnable getDeferredAction() {
            return null;
        }

        @Override
        public boolean isFullscreen() {
            return false;
        }

        @Override
        public boolean isReady() {
            return false;
        }

        @Override
        public void hideToolbar() {
        }

        @Override
        public void showToolbar() {
        }

        @Override
        public void focusAddressBar() {
        }

        @Override
        public void hideKeyboard() {
        }

        @Override
        public void pauseBrowser() {
        }

        @Override
        public void resumeBrowser() {
        }

        @Override
        public void saveState() {
        }

        @Override
        public void restoreState() {
        }

        @Override
        public void destroyBrowser() {
        }

        /**
         * Asks the container, so isChromium and isWebview still work when no part has a browser.
         */
        @Override
        public BrowserController.BrowserType getBrowserType() {
            return container.getBrowserType();
        }

        @Override
        public void reloadPage() {
        }

        @Override
        public View getWebView() {
            return null;
        }

        @Override
        public boolean hasPage() {
            return false;
        }

        @Override
        public int getLoadProgress() {
            return 0;
        }

        @Override
        public void stop() {
        }

        public void setPreviewMode(boolean preview) {
        }

        @Override
        public void clearPendingState() {
        }

        public void dispose() {
        }

    }

    /**
     * Maps pager positions to parts: indices below parts.size() are list parts, and index
     * parts.size() is the loading part if present, else the preview.
     */
    class PartPagerAdapter extends PagerAdapter {

        private PartPagerAdapter() {
        }

        /**
         * Prepares a part's view and adds it to the pager. A part without a browser but with
         * history is positioned first: a page right of the current item, and the extra page, start
         * at 0, while a page on the left starts at its last entry.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TabSession part;
            boolean backward;

            if (position < parts.size()) {
                part = parts.get(position);
                backward = pager.getCurrentItem() < position;
            } else {
                part = loadingPart != null ? loadingPart : previewPart;
                backward = true;
            }
            if (part.browser == null) {
                if (part.getHistory() != null && part.getHistory().size() > 0) {
                    if (backward) {
                        part.setPosition(0);
                    } else {
                        part.setPosition(part.getHistory().size() - 1);
                    }
                }
            }
            part.prepare();
            container.addView(part.getView());
            return part;
        }

        /**
         * Only releases the part, which stays in parts and can be prepared again when its page
         * comes back.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            TabSession part = (TabSession) object;
            container.removeView(part.getView());
            part.release();
        }

        /**
         * Adds the extra page only for a loading part with the history flag or an inactive
         * preview. Example: three parts plus a committed loading part give 4.
         */
        @Override
        public int getCount() {
            return parts.size() + ((loadingPart != null && loadingPart.history) || (previewPart != null && !previewPart.isActive()) ? 1 : 0);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return ((TabSession) object).getView() == view;
        }


        /**
         * Parts that are neither in the list nor the current preview or loading part return
         * POSITION_NONE, so the pager removes their pages.
         */
        @Override
        public int getItemPosition(Object object) {
            int index = getPartIndex((TabSession) object);
            return index != -1 ? index : POSITION_NONE;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Returns -1 for unknown parts; the preview and the loading part both map to parts.size().
         */
        public int getPartIndex(TabSession part) {
            int index = parts.indexOf(part);
            if (index == -1) {
                if (part == previewPart || part == loadingPart) {
                    index = parts.size();
                }
            }
            return index;
        }

    }

    /**
     * Tracks pager scrolling to preload the neighbouring part, keep the start-page chrome in step
     * with the swipe, and promote the part a swipe settles on.
     */
    class PageChangeListener extends HistoryPager.PageCallback {

        private boolean previewStarted;
        private int scrollState = 0;
        private int lastSelectedPosition = -1;
        private int lastPageSelected = -1;

        private PageChangeListener() {
        }

        /**
         * State 1 posts a scroll request and raises the flag; state 2 turns the offset on and
         * aligns to the action bar. Any other state resets the per-swipe tracking and posts the
         * layout events, and state 0 also ends animating.
         */
        @Override
        public void onScrollStateChanged(int state) {
            scrollState = state;
            if (scrollState == 1) {
                EventDispatcher.post(new ScrollRequestEvent(null, true));
                EventDispatcher.post(new BooleanFlag(true));
            } else if (scrollState == 2) {
                EventDispatcher.post(new OffsetStateEvent(true));
                EventDispatcher.post(new AnimationUpdateEvent(AnimationUpdateEvent.UpdateType.ALIGN_TO_ACTION_BAR));
            } else {
                if (scrollState == 0) {
                    EventDispatcher.post(new ChromiumEvent());
                    EventDispatcher.post(new BooleanFlag(false));
                    animating = false;
                }
                lastSelectedPosition = -1;
                previewStarted = false;
                dispatchLayoutEvents(isPreloadable(currentPart));
            }
        }

        /**
         * The callback position is the left page, so when it equals the current item the swipe
         * goes forward and the incoming page is position + 1. Example: current item 2 and position
         * 2 target page 3; position 1 targets page 1.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            final boolean goingToForward = pager.getCurrentItem() == position;
            if (goingToForward) {
                position++;
            }

            if (scrollState == 1) {
                // Runs once per new target during a drag. A target part without a browser is
                // positioned at 0 going forward or at its last entry going back, then prepared; an
                // external part that has a browser is reset to 0.
                if (position != lastSelectedPosition) {
                    lastSelectedPosition = position;
                    // forward or back
                    if (position < parts.size()) {
                        TabSession part = parts.get(position);
                        if (part.browser == null) {
                            if (goingToForward) {
                                part.setPosition(0);
                            } else {
                                part.setPosition(part.getHistory().size() - 1);
                            }
                            part.prepare();
                        } else {
                            if (part.isExternal()) {
                                part.setPosition(0);
                            }
                        }
                    }
                    // Preview state moves from the current page to the target, if the target is a
                    // list part.
                    parts.get(pager.getCurrentItem()).setPreviewState(false);
                    if (position < parts.size()) {
                        parts.get(position).setPreviewState(true);
                    }
                }
            }

            if (scrollState == 1) {
                if (positionOffset != 0) {
                    EventDispatcher.post(new AnimationUpdateEvent(AnimationUpdateEvent.UpdateType.ALIGN_TO_ACTION_BAR));
                }
            }

            if (scrollState != 0) {
                boolean isCurrentStartPage = shouldCarryStartPage(parts.get(pager.getCurrentItem()));
                boolean isSelectedStartPage = position < parts.size() ? shouldCarryStartPage(parts.get(position)) : isCurrentStartPage;
                if (SettingsManager.getInstance().isAnimationEnabled() && !previewStarted
                        && positionOffset != 0 && positionOffset != 1 && position < parts.size()) {

                    boolean currentPreloadable = isPreloadable(parts.get(pager.getCurrentItem()));
                    boolean nextCarrying = currentPreloadable && !isCurrentStartPage;
                    boolean selectedPreloadable = isPreloadable(parts.get(position));
                    boolean selectedDragging = selectedPreloadable && !isSelectedStartPage;
                    if (currentPreloadable || selectedPreloadable) {
                        EventDispatcher.post(new ScrollRequestEvent(null, true, !nextCarrying && !selectedDragging, true));
                        EventDispatcher.post(new SlideEvent(false, true));
                    }
                    previewStarted = true;
                }
                int offset = 0;
                // A pixel offset is needed only when exactly one of the two pages carries the
                // start page. Example: content width 1000, margin 20, 300 px scrolled with the
                // current page carrying it going forward give 1000 + 20 - 300 = 720; the mirrored
                // cases give -300.
                if (isCurrentStartPage != isSelectedStartPage) {
                    final int width = pager.getWidth() - pager.getPaddingLeft() - pager.getPaddingRight();
                    if (isCurrentStartPage && !isSelectedStartPage && goingToForward ||
                            !isCurrentStartPage && isSelectedStartPage && !goingToForward) {
                        offset = width + pager.getPageMargin() - positionOffsetPixels;
                    } else if (isCurrentStartPage && !isSelectedStartPage && !goingToForward ||
                            !isCurrentStartPage && isSelectedStartPage && goingToForward) {
                        offset = -positionOffsetPixels;
                    }
                }
                if (offset == 0) {
                    dispatchLayoutEvents(isPreloadable(currentPart));
                } else {
                    EventDispatcher.post(new OffsetStateEvent(offset != 0));
                    EventDispatcher.post(new OffsetEvent(offset));
                }
            }
        }

        /**
         * Promotes the page the pager lands on. Repeats of the same position are ignored. An
         * uncommitted loading part is discarded. A selected part without a browser starts at 0 if
         * it lies after the current one, else at its last entry. Layout events are posted here
         * only when the scroll is idle.
         */
        @Override
        public void onPageSelected(int position) {
            if (lastPageSelected == position) {
                return;
            }
            lastPageSelected = position;
            // Position parts.size() is the extra page, which holds the loading part if one exists,
            // else the preview.
            final TabSession selectedPart = position == parts.size() ? loadingPart != null ? loadingPart : previewPart : parts.get(position);
            if (loadingPart != null && !loadingPart.history) {
                discardLoadingPart();
            }
            if (selectedPart.browser == null) {
                int currentIndex = currentPart != null ? pagerAdapter.getPartIndex(currentPart) : -1;
                if (currentIndex < position) {
                    selectedPart.setPosition(0);
                } else {
                    selectedPart.setPosition(selectedPart.getHistory().size() - 1);
                }
            }
            if (currentPart != selectedPart) {
                pauseAndResumeParts(currentPart, selectedPart);
                promotePart(selectedPart);
                viewListener.onHidden();
            }
            if (scrollState == 0) {
                dispatchLayoutEvents(isPreloadable(currentPart));
            }
        }

    }

}
