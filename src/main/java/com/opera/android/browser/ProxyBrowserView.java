/*
 * Presents a tab's browsing as one BrowserView made of a list of history parts, each with its own
 * proxied browser view and navigation history, plus optional back and forward preload parts.
 * Page-level calls go to the current part's browser view. Navigation moves across parts: loadUrl
 * may open a new back preload part, and goBack and goBackOrForward walk a flat index over all
 * parts. switchToPart either scrolls the pager, whose listener later calls onPartSelected, or
 * selects directly while the pager is hidden. Parts leaving the current slot go into a static
 * cache shared by all instances and bounded by cacheLimit. getHistory and restoreHistory convert
 * between the parts and one flat history.
 */
package com.opera.android.browser;

import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.OpThemedToast;
import com.opera.android.actionbar.ShowActionBarOperation;
import com.opera.android.actionbar.UpdateActionBarAlignViewEvent;
import com.opera.android.actionbar.UpdateActionBarHorizontalPositionEvent;
import com.opera.android.browser.webview.WebviewBrowserManager;
import com.opera.android.custom_views.CustomViewPager;
import com.opera.android.op.WebReferrerPolicy;
import com.opera.android.settings.SettingsManager;
import com.opera.android.startpage.StartPageContainerView;
import com.opera.android.startpage.UpdateStartPageActionBarPlaceholderContentVisibilityEvent;
import com.opera.android.utilities.CommandLine;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;
import com.drarino.browser.R;

import org.json.JSONObject;

import java.util.ArrayList;

public class ProxyBrowserView implements BrowserView {
    /**
     * Null until setDelegate is called; syncDelegate, status updates and the preload paths report
     * through it.
     */
    BrowserView$Delegate delegate;

    final BrowserManager manager;
    final CustomViewPager viewPager;
    /**
     * Mirrors the preload setting; the event handler refreshes it.
     */
    boolean preloadEnabled;
    boolean compressionEnabled;

    boolean mTransitioning; // Transition between two History parts is ongoing
    boolean pagerActive; // ViewPager is shown
    private ProxyBrowserView$EventHandler mEventHandler;
    /**
     * Set by events; either this flag or tabMenuVisible stops shouldAnimateSwitch from animating.
     */
    boolean suggestionVisible;
    boolean tabMenuVisible;

    HistoryPart currentPart; // The History part currently bound to WebView
    HistoryPart backPreloadPart; // Part opened for a new navigation
    HistoryPart forwardPreloadPart; // Forward preloading part
    final ProxyBrowserView$WebViewPagerAdapter pagerAdapter;
    final private ProxyBrowserView$PagerListener pagerListener;
    /**
     * loadUrl, u() and goBackOrForward set navigated, navigatedBack and navigatedForward
     * respectively, and only t() clears all three together.
     */
    boolean navigated;
    boolean navigatedBack;
    boolean navigatedForward;
    /**
     * When the last back preload part was opened; onPartScrolled compares it with timeThresholdMs.
     */
    private long lastSwitchTime;
    /**
     * The last touch point, zoom level and size mode given to the current view, copied onto each
     * new back preload view in openUrlInNewPart.
     */
    private float touchX;
    private float touchY;
    private int zoomLevel;
    private int sizeMode;
    /**
     * Last value from f(boolean); it drives scrolling on the current part and, together with
     * pagerActive, on the preload parts.
     */
    private boolean toolbarShown;
    /**
     * Parts in history order, oldest first; pager page i shows parts.get(i), and goBack takes the
     * entry before the current part.
     */
    final ArrayList parts;

    /**
     * Cleared when loadUrl opens a new part; switchToPart and t() set it again.
     */
    boolean idle;

    /**
     * Cache capacity checked by cacheIfRoom and changed through setCacheLimit.
     */
    private static int cacheLimit = 0;
    /**
     * Parts that left the current slot, newest at index 0, shared by all instances; a part is
     * removed when it becomes current again.
     */
    static ArrayList cachedParts = new ArrayList();
    volatile boolean paused;
    /**
     * A pending back preload is activated once its page scrolls by at least this ratio, or once
     * timeThresholdMs milliseconds have passed since it was opened.
     */
    private static double scrollRatioThreshold = 0.5;
    private static int timeThresholdMs = 1000;
    /**
     * Taken from the pre-incremented static counter, so the first instance gets 1.
     */
    private final int instanceId;
    private static int instanceCount = 0;
    /**
     * True while onDestroy runs, or whenever setDestroying sets it.
     */
    private boolean destroying;
    /**
     * Holds every live instance until onDestroy() removes it.
     */
    private static ArrayList instances = new ArrayList();
    /**
     * Read once from the command line when the class loads; the event handler can change it later.
     */
    static boolean remoteDebuggingEnabled = CommandLine.b().a("enable-remote-debugging");

    /**
     * Created with the constructing thread's looper; it carries the delayed delegate sync from
     * setCurrentPart.
     */
    private final Handler handler = new Handler();

    public ProxyBrowserView(BrowserManager manager, ProxiedBrowserView browserView) {
        this(manager, browserView, null);
    }

    public ProxyBrowserView(BrowserManager manager, ProxiedBrowserView browserView, HistoryPart preloadedPart) {
        idle = true;
        instanceId = ++instanceCount;
        parts = new ArrayList();
        pagerAdapter = new ProxyBrowserView$WebViewPagerAdapter(this);
        pagerListener = new ProxyBrowserView$PagerListener(this);
        instances.add(this);

        if (preloadedPart == null) {
            // Create part from currently open browserView
            preloadedPart = new HistoryPart(this);
            preloadedPart.setUrl(browserView.e());
            preloadedPart.setBrowserView(browserView);
        }
        // The initial part becomes the only list entry; since there is no current part yet,
        // setCurrentPart caches nothing.
        parts.add(preloadedPart);

        paused = false;
        // This runs before manager is assigned; pagerActive is still false, so setCurrentPart does
        // not touch the manager.
        setCurrentPart(preloadedPart, false);
        this.manager = manager;
        // The manager must itself be a CustomViewPager, since one object serves as both manager
        // and pager.
        viewPager = (CustomViewPager)this.manager;
        preloadEnabled = SettingsManager.getInstance().x();
        compressionEnabled = SettingsManager.getInstance().b("compression");
        mEventHandler = new ProxyBrowserView$EventHandler(this);
        // Stays registered until onDestroy() unregisters it.
        EventDispatcher.register(mEventHandler);
    }

    // Sync call delegate methods with currently selected part
    final void syncDelegate() {
        // Nothing is synced until a delegate is set through setDelegate(BrowserView$Delegate).
        if (delegate == null)
            return;

        // Set correct navigation index
        int index = currentPart.makeUniqueId(currentPart.navigationIndex);

        delegate.b(currentPart.visible); // Set delegates visibility state
        // Only a loading part calls delegate.e(); a finished part leaves the delegate's loading
        // state unchanged here.
        if (currentPart.loading) // Set correct loading state
            delegate.e();
        if (currentPart.mediaPlay != null)
            delegate.a(currentPart.mediaPlay);
        delegate.a(currentPart.background);
        // Set correct url, favicon, title and etc.
        delegate.a(index, currentPart.getCurrentUrl(), currentPart.faviconUrl, currentPart.getPageTitle(), currentPart.displayUrl, currentPart.active);
    }

    // Remove forward preload part
    final void resetForwardPreload(){
        clearForwardPreload(false);
    }

    /**
     * True only for a forward preload that has not navigated yet, which is the kind the preload
     * setting handler discards.
     */
    final boolean hasForwardPreload(){
        return forwardPreloadPart != null && !forwardPreloadPart.hasNavigated;
    }

    /**
     * Flat index of the current entry across all parts: the counts of the earlier parts plus the
     * current part's own index. E.g. counts 3 and 4, with the current part second at index 1, give
     * 3 + 1 = 4; the result stays -1 if the current part is not in the list.
     */
    private int getGlobalHistoryIndex() {
        int globalIndex = 0, currentIndex = -1;
        NavigationHistory history;
        for (Object part : parts) {
            history = ((HistoryPart)part).getHistory();
            if (part == currentPart) {
                currentIndex = history.getCurrentIndex() + globalIndex;
                break;
            }
            globalIndex += history.getCount();
        }
        assert currentIndex != -1;
        return currentIndex;
    }

    private boolean canNavigate() {
        return !mTransitioning && !currentPart.browserView.g(); // Do nothing if ProxyBrowserView is transitioning
                                                            // or page is still loading
    }

    /**
     * Shows the tip only with the pager shown, then writes false through SettingsManager.e, as
     * showPreloadHint does.
     */
    private void showPreloadDisposedTip() {
        if (pagerActive) {
            OpThemedToast.makeText(SystemUtil.a(), R.string.preload_disposed_toast_tip, Toast.LENGTH_LONG)
                    .show();
            SettingsManager.getInstance().e(false);
        }
    }

    public static int getCacheLimit() {
        return cacheLimit;
    }

    public static void setCacheLimit(int cacheLimit) {
        ProxyBrowserView.cacheLimit = cacheLimit;
    }

    // Find item in cache that have maximum distance from part and remove it
    // If distance can't be calculated, proximity to beginning of history is used instead
    static void evictFarthestPart(HistoryPart part) {
        HistoryPart farthestPart = null;
        int farthestDistance = -1;
        for (int i = 0; i < cachedParts.size(); i++) {
            HistoryPart cachedPart = (HistoryPart) cachedParts.get(i);
            int distance = part.distanceTo(cachedPart);
            if (distance < 0)
                distance = cachedPart.getHistoryIndex();
            // The ternary binds after &&. If the farthest part so far belongs to an owner whose
            // pager is active, a later part at equal distance replaces it; otherwise only a
            // strictly greater distance does.
            if (farthestPart != null && farthestPart.getOwner().pagerActive ?
                    distance >= farthestDistance : distance > farthestDistance) {
                farthestPart = cachedPart;
                farthestDistance = distance;
            }
        }
        assert (!farthestPart.isCurrent());
        cachedParts.remove(farthestPart);
        // The part leaves the cache before destroy(true) runs.
        farthestPart.destroy(true);
    }

    // Attempts to pause currentPart and resume targetPart
    private void pauseAndResume(HistoryPart currentPart, HistoryPart targetPart) {
        // The old page's pause hook runs only if the page defines it. A pending-tab target gets
        // neither the resume call nor night mode disabled.
        currentPart.evaluateJs("javascript:if('__opera__preload' in window){ __opera__preload.onPagePaused();}");

        if (!targetPart.isPendingTab()) {
            targetPart.disableNightMode();
            targetPart.evaluateJs("javascript:if('__opera__preload' in window){__opera__preload.onPageResumed();}");
        }
    }

    /**
     * Static entry points through which the nested listener classes reach these private methods.
     */
    static void invokePauseAndResume(ProxyBrowserView view, HistoryPart currentPart, HistoryPart targetPart) {
        view.pauseAndResume(currentPart, targetPart);
    }

    static void invokeUpdateActionBar(ProxyBrowserView view, boolean cacheBit) {
        view.updateActionBar(cacheBit);
    }

    // Destroy cached parts; attached parts and, unless flushing,
    // up to two parts of owners with an active pager are kept
    public static void trimCachedParts(boolean flush) {
        int cached = 0;
        HistoryPart part;
        HistoryPart[] partArray = new HistoryPart[cachedParts.size()];
        cachedParts.toArray(partArray);
        for (HistoryPart aPartArray : partArray) {
            part = aPartArray;
            // Every part with an attached view is kept and counts toward the two. Without flush,
            // the next parts in cache order (newest first) whose owner shows its pager are kept
            // until two are counted. E.g. [A attached, B active, C active] keeps A and B and
            // destroys C.
            if (part.hasAttachedView() || !flush && (part.getOwner().pagerActive && cached < 2)) {
                cached++;
                continue;
            }
            part.destroy(true);
        }
        onPartsChanged();
    }

    /**
     * Destroys every other part that has a view, drops view-less ones from the list and discards
     * the back preload. The list is left as just the current part, and the pager is refreshed.
     */
    final void clearHistoryParts() {
        HistoryPart part;

        for (int i = 0; i < parts.size(); i++) {
            part = (HistoryPart)parts.get(i);
            if (part != currentPart && part.browserView != null)
                part.destroy(false);
        }
        discardBackPreload();
        parts.clear();
        parts.add(currentPart);
        pagerAdapter.notifyDataSetChanged();
    }

    static void onPartsChanged(){
    }

    private void switchToPart(HistoryPart targetPart, boolean animated) {
        // idle is set even when the call is ignored below.
        idle = true;
        // NB: Ignore starting a new transition if one is already in progress
        if (mTransitioning)
            return;

        assert (targetPart != null);
        assert (currentPart != null);

        // Switching to the current part is a caller error: logged, asserted and ignored.
        if (currentPart == targetPart) {
            OpLog.b("ProxyBrowserView", "animatingToHistoryPart targetPart == mCurrentHistoryPart");
            assert (false);
            return;
        }

        pauseAndResume(currentPart, targetPart);

        // A preload or pending-tab target starts a new branch, so recyclePart discards every part
        // after the current one.
        if (targetPart.isPreloading() || targetPart.isPendingTab()) {
            recyclePart(currentPart);
        }
        // The target leaves the shared cache so eviction cannot pick it while it becomes current.
        cachedParts.remove(targetPart);

        // True only for an animated switch; it stays true until the pager reports idle, blocking
        // further switches and navigation.
        mTransitioning = shouldAnimateSwitch(targetPart);

        // With the pager visible, onPartSelected runs later from PagerListener.onPageSelected once
        // the page is selected.
        if (!pagerActive) {
            // If pager is hidden, skip UI related stuff
            onPartSelected(targetPart);
            return;
        }
        // getPartIndex maps a preload target to the extra last page.
        viewPager.setCurrentItem(pagerAdapter.getPartIndex(targetPart), mTransitioning);
        // When animating, the action bar is updated once the scroll reaches idle in
        // PagerListener.onPageScrollStateChanged.
        if (!mTransitioning) {
            updateActionBar(isLoadedWebPage(targetPart));
        }
    }

    // Sync currentPart with UI and sync the delegate after the scroll if requested
    private void setCurrentPart(HistoryPart targetPart, boolean animated) {
        if (currentPart == targetPart)
            return;

        // The outgoing part is deactivated. Unless it is internal or already cached, it is pushed
        // to the front of the cache after room is made relative to the incoming part.
        if (currentPart != null) {
            currentPart.browserView.f(false);
            currentPart.setActive(false);
            if (currentPart.browserView.a())
                currentPart.browserView.h_();
            if (!cachedParts.contains(currentPart) && !currentPart.isInternalUrl()) {
                // Evicts only when the cache size equals cacheLimit exactly, and never when
                // isChromium() holds.
                cacheIfRoom(targetPart);
                cachedParts.add(0, currentPart); // Add previous part to cache
            }
        }

        currentPart = targetPart;
        currentPart.shouldReload = false;
        currentPart.setActive(pagerActive);
        updatePartFlags();
        if (pagerActive) {
            if (isChromium()) {
                // With the pager shown and isChromium(), the manager is hidden unless it is
                // already shown or the new page is internal.
                if (manager.isShown() || currentPart.isInternalUrl()) {
                }
                else
                    manager.hide();
            }
            if (!SystemUtil.a().m())
                manager.getContainerView().requestFocus();
        }
        cachedParts.remove(currentPart); // Remove current part from cache
        if (animated && currentPart.hasNavigated) { // Sync the delegate once the scroll has finished
            // Earlier pending syncs are cancelled, so only the latest switch syncs the delegate,
            // after the pager's last scroll duration.
            handler.removeCallbacksAndMessages(null);
            delegate.a(currentPart.statusText);
            handler.postDelayed(new ProxyBrowserView$1(this), viewPager.getLastScrollDuration());
        }
        onPartsChanged();
    }

    /**
     * Animation needs the pager shown, a Tab delegate, no suggestion popup or tab menu, a target
     * not due to reload, a current part without a history snapshot, and isChromium() false.
     */
    private boolean shouldAnimateSwitch(HistoryPart targetPart) {
        return !suggestionVisible && !tabMenuVisible && !targetPart.shouldReload
                && (delegate instanceof Tab) && pagerActive && !currentPart.hasHistorySnapshot() && !isChromium();
    }

    private void setCurrentPartWithCallback(HistoryPart targetPart) {
        setCurrentPart(targetPart, true);
    }

    private void cacheIfRoom(HistoryPart targetPart){
        if (cachedParts.size() == cacheLimit && !isChromium()) { // If cache is full
            evictFarthestPart(targetPart); // Remove farthest part
        }
    }

    // Update action bar and startpage placeholder state if cache bit is changed
    private void updateActionBar(boolean cacheBit){
        // A true cacheBit (from isLoadedWebPage) aligns the bar to the start page placeholder,
        // otherwise to the action bar. The placeholder content is then hidden and the horizontal
        // offset reset to 0.
        EventDispatcher.post(new UpdateActionBarAlignViewEvent(cacheBit ? UpdateActionBarAlignViewEvent.Type.ALIGN_TO_STARTPAGE_PLACEHOLDER : UpdateActionBarAlignViewEvent.Type.ALIGN_TO_ACTION_BAR));
        EventDispatcher.post(new UpdateStartPageActionBarPlaceholderContentVisibilityEvent(false));
        EventDispatcher.post(new UpdateActionBarHorizontalPositionEvent(0));
    }

    /**
     * Calls c() on the part's view, then discards every part after it in the list.
     */
    private void recyclePart(HistoryPart part) {
        part.browserView.c();
        trimPartsAfter(part);
    }

    /**
     * True only for a loaded internal page, with the start page enabled for the device, whose
     * startpage view exists and returns false from a().
     */
    final boolean isStartPageVisible(HistoryPart part) {
        boolean isStartPageEnabled = DeviceInfoUtils.s(SystemUtil.b());
        if (!isLoadedWebPage(part) || !isStartPageEnabled)
            return false;
        StartPageContainerView startPage = (StartPageContainerView)(
                part.getView().findViewById(R.id.startpage));
        return startPage != null && !startPage.a();
    }

    /**
     * Requires a view, an internal url accepted by UrlUtils.i, and a non-null page view.
     */
    final boolean isLoadedWebPage(HistoryPart part) {
        return part.browserView != null && part.isInternalUrl() &&
                UrlUtils.i(part.getCurrentUrl()) && part.getView() != null;
    }

    // ProxyBrowserView BrowserView methods
    @Override
    public void A() {
        // Most forwarders below act on whichever part is current, so their effect follows part
        // switches, and they need currentPart and its view to be non-null.
        currentPart.browserView.A();
    }

    @Override
    public void B() {
        currentPart.browserView.B();
    }

    @Override
    public void C() {
        currentPart.browserView.C();
    }

    @Override
    public void D() {
        currentPart.browserView.D();
    }

    @Override
    public void E() {
        currentPart.browserView.E();
    }

    @Override
    public void F() {
        currentPart.browserView.F();
    }

    @Override
    public void G() {
        currentPart.browserView.G();
    }

    @Override
    public Browser.Type getType() {
        return currentPart.browserView.getType();
    }

    @Override
    public void I() {
        currentPart.browserView.I();
    }

    @Override
    public boolean J() {
        // Unlike most forwarders, J and getView allow a missing current part or view and return
        // false or null.
        ProxiedBrowserView browserView = getCurrentBrowserView();
        if (browserView != null) {
            return browserView.J();
        }

        return false;
    }

    @Override
    public void K() {
        currentPart.browserView.K();
    }

    @Override
    public View getView() {
        return currentPart != null && currentPart.browserView != null ?
                currentPart.browserView.getView() : null;
    }

    @Override
    public boolean M() {
        return currentPart.isViewReady();
    }

    public boolean getNavigatedBack() {
        return navigatedBack;
    }

    public boolean getNavigated() {
        return navigated;
    }

    public boolean getNavigatedForward() {
        return navigatedForward;
    }

    public ProxiedBrowserView getCurrentBrowserView() {
        return currentPart != null ? currentPart.browserView : null;
    }

    public void reloadCurrent() {
        currentPart.browserView.h();
    }

    public boolean isCurrentLoading() {
        return currentPart.browserView.g();
    }

    void updatePartFlags() {
        currentPart.setScrollingEnabled(toolbarShown);
        if (backPreloadPart != null) {
            backPreloadPart.setScrollingEnabled(toolbarShown || pagerActive);
        }
        if (forwardPreloadPart != null) {
            forwardPreloadPart.setScrollingEnabled(toolbarShown || pagerActive);
        }
    }


    @Override
    public void a(float touchX, float touchY) {
        // Stored so openUrlInNewPart can copy the touch point onto a new back preload view.
        this.touchX = touchX;
        this.touchY = touchY;
        currentPart.browserView.a(touchX, touchY);
    }

    @Override
    public void requestBitmap(Browser.BitmapRequester bitmapRequester, Browser.BitmapRequestFlag bitmapRequestFlag, int margin) {
        // During an animated switch, bitmap requests are dropped, not queued.
        if (!mTransitioning)
            currentPart.browserView.requestBitmap(bitmapRequester, bitmapRequestFlag, margin);
    }

    @Override
    public void addFrameCallback(Browser$FrameCallbackRequester frameCallbackRequester) {
        currentPart.browserView.addFrameCallback(frameCallbackRequester);
    }

    @Override
    public void setDelegate(BrowserView$Delegate browserViewDelegate) {
        // syncDelegate returns early while this is null, but discardBackPreload, onPartScrolled
        // and loadPartView use it without a check, so they need it set.
        this.delegate = browserViewDelegate;
    }

    @Override
    public void a(ContextMenu contextMenu) {
        currentPart.browserView.a(contextMenu);
    }

    /**
     * A pending tab not yet flagged is activated once its scroll offset reaches 0.5 or one second
     * has passed since it opened. E.g. offset 0.3 after 1.2 s activates it, while offset 0.3 after
     * 0.4 s does not. The offset always goes to the delegate.
     */
    public void onPartScrolled(HistoryPart part, double offset) {
        if (part.isPendingTab() && !part.pendingFlag && !mTransitioning
                && (offset >= scrollRatioThreshold || System.currentTimeMillis() - lastSwitchTime >= timeThresholdMs)) {
            handleBackPreload(true);
        }

        this.delegate.a(offset);
    }

    /**
     * Internal urls get a new page view built for the current type; others take the manager's
     * browser view. Inside the pager, a web view is also given to the tab when tab.i() holds.
     */
    void loadPartView(HistoryPart part, boolean inPager) {
        ProxiedBrowserView browserView;
        if (part.isInternalUrl()) {
            browserView = OperaPageBrowserView.a(manager, part.getCurrentUrl(), getType());
        }
        else {
            browserView = (ProxiedBrowserView)manager.getBrowserView();
        }

        Tab tab = delegate.getTab();
        if (!part.isInternalUrl() && inPager && tab.i())
            tab.a(browserView.getView());
        part.setBrowserView(browserView);
        onPartsChanged();
    }

    @Override
    public void restoreHistory(NavigationHistory history, boolean gotoPreviousPosition) {
        // Ignore if history not contains entries
        if (history == null || history.getCount() == 0)
            return;

        assert (this.delegate != null);

        // Clear current parts
        parts.clear();

        // Determine history parts bounds from given history
        int[] entryCounts;
        // A history built by getHistory() carries per-part entry counts, so the parts come back as
        // they were. Any other history becomes one part per entry.
        if (history instanceof ProxyBrowserViewNavigationHistory) {
            entryCounts = ((ProxyBrowserViewNavigationHistory)history).c();
        }
        else {
            entryCounts = new int[history.getCount()];
            for (int i = 0; i < entryCounts.length; i++) {
                entryCounts[i] = 1;
            }
        }

        // Make sure we have a valid history part bounds object
        if (entryCounts == null)
            entryCounts = new int[]{history.getCount()};

        // Save current navigation index
        HistoryPart currentPart;
        NavigationHistoryList historyList;

        int currentNavIndex = history.getCurrentIndex();

        int entryCount, startIndex = 0;
        for (int count : entryCounts) {
            // Set part
            entryCount = count;
            // Each slice [startIndex, startIndex + count) becomes one part. The slice holding the
            // current entry reuses the existing current part with a relative index: e.g. counts 2
            // and 3 with current index 3 give the second part local index 1.
            if (currentNavIndex < startIndex || currentNavIndex >= startIndex + entryCount) {
                currentPart = new HistoryPart(this);
                historyList = new NavigationHistoryList(0);
            }
            else {
                // The local currentPart shadows the field; only the slice holding the current
                // entry takes the field's part.
                currentPart = this.currentPart;
                historyList = new NavigationHistoryList(currentNavIndex - startIndex);
            }

            // Fill history with entries
            for (int j = startIndex; j < startIndex + entryCount; j++) {
                historyList.a(history.getEntry(j));
            }

            // Restore history from list
            if (currentPart == this.currentPart) {
                // Restore history immediately if it's not pending Tab
                if (!(this.getDelegate() instanceof TabImpl$PendingBrowserViewDelegate)) {
                    currentPart.restoreHistory(historyList, gotoPreviousPosition);
                } else {
                    currentPart.setNavigationHistory(historyList);
                }
            }
            else {
                currentPart.setNavigationHistory(historyList);
            }

            // Save part
            parts.add(currentPart);
            startIndex += entryCount;
        }

        onPartsChanged();
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void setActionBarBehavior(Tab$ActionBarBehavior actionBarBehavior, boolean b) {
        currentPart.browserView.setActionBarBehavior(actionBarBehavior, b);
    }

    void injectImeText(String text) {
        // JSONObject.quote makes the text a quoted, escaped string literal, so quotes or line
        // breaks in it stay inside the argument.
        String jsString = "javascript: DrarinoIme.setCurrentInputText(" + JSONObject.quote(text) + ");";
        currentPart.evaluateJs(jsString);
    }
    @Override
    public void loadUrl(String url, Browser.UrlOrigin origin) {
        loadUrl(url, origin, null);
    }

    @Override
    public void loadUrl(String url, Browser.UrlOrigin origin, String postData) {
        // Loads are dropped while a switch animates.
        if (mTransitioning)
            return;

        // With a history snapshot pending, the same url commits the snapshot and any other url
        // opens a new part.
        if (currentPart.hasHistorySnapshot()) {
            if (!url.equals(currentPart.getCurrentUrl())) {
                // Open in new part
                idle = false;
                openUrlInNewPart(url, origin, postData);
            }
            else
                currentPart.commitPendingHistory();
        }
        else if(!currentPart.shouldLoadUrl(url)){
            // Open in new part
            if (UrlUtils.h(url)) {
                EventDispatcher.post(new ShowActionBarOperation(null, true));
            }
            // Reached when the current part's shouldLoadUrl refuses the url; idle stays false
            // until switchToPart or t() sets it again.
            idle = false;
            openUrlInNewPart(url, origin, postData);
        }
        else
            currentPart.browserView.loadUrl(url, origin, postData); // Navigation can be handled by current part

        // Set on every path that gets past the transition check, including the snapshot commit.
        navigated = true;
    }

    public void preloadUrl(String url, String referer) {
        resetForwardPreload(); // Remove forward preload part if any
        forwardPreloadPart = new HistoryPart(this, url);

        // Initiate navigation to selected URL in part
        forwardPreloadPart.originalUrl = url;
        // addPart gives the part a view outside the pager context before the load starts.
        addPart(forwardPreloadPart);
        forwardPreloadPart.browserView.loadUrl(url, Browser.UrlOrigin.Link, referer);

        // isForwardPreloadReady stays false while background holds and the part has not navigated;
        // the refresh then adds the extra pager page.
        forwardPreloadPart.pendingFlag = true;
        forwardPreloadPart.background = true;
        pagerAdapter.notifyDataSetChanged();

    }

    @Override
    public void download(String url, boolean pin, String title, String icon, WebReferrerPolicy policy, boolean adblock) {
        currentPart.browserView.download(url, pin, title, icon, policy, adblock);
    }

    // offset is relative position in ProxyBrowserViewHistory
    @Override
    public void goBackOrForward(int offset) {
        if (!canNavigate())
            return;

        EventDispatcher.post(new ShowActionBarOperation(null, true));
        // Show forward preload view instead of redirect if present
        if (offset == 1 && !canGoForward()) {
            // Offset 1 with no forward entry in any part shows the forward preload instead, if one
            // exists and has stopped loading.
            showForwardPreload();
            return;
        }

        discardBackPreload(); // Remove back preload and reset cache if needed
        if (offset > 0)
            navigatedForward = true;

        // The target flat index is reduced by each part's count in turn. E.g. counts 3 and 4, flat
        // index 2 and offset 2 give 4, then 4 - 3 = 1 in the second part, which is navigated
        // relative to its own current index. An index beyond all parts does nothing.
        int relativeOffset = getGlobalHistoryIndex() + offset;
        HistoryPart nextPart;
        NavigationHistory history;
        for (Object part : parts) {
            nextPart = (HistoryPart)part; // Iterate over parts to find part corresponding to given offset
            history = nextPart.getHistory();
            if (relativeOffset < history.getCount()) {
                // Given offset points to this part
                nextPart.navigateByOffset(relativeOffset - history.getCurrentIndex());
                // The part is switched to only after it has been navigated; forward moves request
                // animation.
                if (!nextPart.isCurrent())
                    switchToPart(nextPart, offset > 0); // Switch to found part
                return;
            }
            relativeOffset -= history.getCount();
        }
    }

    @Override
    public void b(ContextMenu contextMenu) {
        currentPart.browserView.b(contextMenu);
    }

    void addPart(HistoryPart part){
        loadPartView(part, false);
    }

    @Override
    public void b(String word) {
        currentPart.browserView.b(word);
    }

    /**
     * Clears both preloads and every part after the current one, then creates a back preload part
     * marked to reload, so shouldAnimateSwitch will not animate to it.
     */
    void openUrlInNewPart(String url, Browser.UrlOrigin urlOrigin, String postData) {
        resetForwardPreload();
        discardBackPreload();
        recyclePart(currentPart); // Remove parts after current if any
        backPreloadPart = new HistoryPart(this, url);
        backPreloadPart.shouldReload = true;

        // For a webview manager the part is loaded as a pager part, which may hand its view to the
        // tab.
        if (manager instanceof WebviewBrowserManager) {
            loadPartView(backPreloadPart, true);
        }
        else
            addPart(backPreloadPart);

        ProxiedBrowserView preloadedBrowserView = backPreloadPart.browserView;
        ProxiedBrowserView oldBrowserView = currentPart.browserView;

        // Set correct viewport sizing and zoom mode to match previous part
        preloadedBrowserView.e(sizeMode);
        preloadedBrowserView.a(touchX, touchY);
        preloadedBrowserView.d(zoomLevel);
        preloadedBrowserView.c(oldBrowserView.f());
        updatePartFlags();

        // Starts the clock that onPartScrolled checks before activating the part.
        lastSwitchTime = System.currentTimeMillis();
        // Initiate navigation to selected URL in part
        preloadedBrowserView.loadUrl(url, urlOrigin, postData);
    }

    // Clear forward preloading part
    void clearForwardPreload(boolean showNotification) {
        // With showNotification and a Tab delegate, the disposal is also shown as a tip and posted
        // as an event; resetForwardPreload passes false.
        if (forwardPreloadPart == null)
            return;

        forwardPreloadPart.discard();
        forwardPreloadPart = null;
        pagerAdapter.notifyDataSetChanged();
        if (showNotification && delegate instanceof Tab) {
            showPreloadDisposedTip();
            EventDispatcher.post(new TabPreloadDisposedEvent((Tab) delegate));
        }
    }

    void showForwardPreload(){
        // Does nothing while the preload is still loading.
        if (forwardPreloadPart != null && !forwardPreloadPart.loading) {
            EventDispatcher.post(new ShowActionBarOperation(null, true));
            switchToPart(forwardPreloadPart, true);
        }
    }

    @Override
    public void c(int touchX) {
        currentPart.browserView.c(touchX);
    }

    @Override
    public void c(int touchX, int touchY) {
        currentPart.browserView.c(touchX, touchY);
    }

    // Makes the given part current, adding a selected preload part to the part list
    void onPartSelected(HistoryPart part) {
        HistoryPart cachePart = null; // Preload part whose pending actions have to run, null if none
        assert (part != null);
        assert (part != currentPart);

        // A selected preload part joins the end of the list and its slot is cleared; its pending
        // actions run only after it is current.
        if (part.isPreloading()) {
            parts.add(part);// Add part to part list
            cachePart = this.forwardPreloadPart;
            this.forwardPreloadPart = null; // Clear forwardPreloadPart. Indicates operation is completed
        }
        else if (part.isPendingTab()) {
            parts.add(part);
            cachePart = backPreloadPart;
            backPreloadPart = null;
            pagerAdapter.notifyDataSetChanged();
        }

        setCurrentPartWithCallback(part);

        if (cachePart != null)
            cachePart.runPendingActions();
    }

    // Navigates to pending part if requested
    // Removes part reference otherwise
    void handleBackPreload(boolean navigateToPending) {
        if (backPreloadPart != null) {
            // When canUseBrowser() is false, the part is flagged pending, which adds the extra
            // pager page, and is switched to with animation requested.
            if (!backPreloadPart.canUseBrowser()) {
                // Request part activation
                backPreloadPart.pendingFlag = true;
                pagerAdapter.notifyDataSetChanged();
                switchToPart(backPreloadPart, true); // Start animation
            }
            else if (navigateToPending || isChromium())
                return; // Ignore reset request if navigate requested or Chromium is running
            else
                discardBackPreload(); // Reset part otherwise
        }
    }

    // Reset back preload part
    void discardBackPreload() {
        // Returns at once when there is no back preload.
        if (backPreloadPart == null)
            return;

        boolean wasPending = backPreloadPart.pendingFlag;
        backPreloadPart.discard(); // Destroy part, cancel pending load
        backPreloadPart = null;
        if (wasPending) // Reset viewpager if part was shown in it
            pagerAdapter.notifyDataSetChanged();
        // The delegate then gets a(false) and the current part's status text, so a delegate must
        // be set.
        delegate.a(false);
        delegate.a(currentPart.getStatusText());
    }

    @Override
    public void d(int touchY) {
        // Stored as zoomLevel to copy onto new back preload views.
        this.zoomLevel = touchY;
        currentPart.browserView.d(touchY);
    }

    @Override
    public void d(int x, int y) {
        currentPart.browserView.d(x, y);
    }

    // Trim all parts after given part
    void trimPartsAfter(HistoryPart trimmedPart){
        // Removes from the end back to just after the given part: e.g. with 5 parts and the part
        // at index 1, indices 4, 3 and 2 are discarded. The pager is refreshed only if something
        // was removed.
        int trimIndex = parts.indexOf(trimmedPart);
        if (trimIndex < 0){
            // A part not in the list is a caller error: asserted and ignored.
            assert(false);
            return;
        }

        // Remove other destroyed parts
        boolean pagerUpdatePending = false;
        for (int j = parts.size() - 1; j > trimIndex; j--){
            ((HistoryPart) parts.remove(j)).discard();
            pagerUpdatePending = true;
        }
        if (pagerUpdatePending)
            pagerAdapter.notifyDataSetChanged();
    }

    public void setDestroying(boolean destroying){
        this.destroying = destroying;
    }

    void resetCurrent() {
        // Activates a back preload whose canUseBrowser() is false; otherwise discards it unless
        // isChromium() holds.
        handleBackPreload(false);
    }

    @Override
    public void e(int touchY) {
        // Stored as sizeMode to copy onto new back preload views.
        this.sizeMode = touchY;
        currentPart.browserView.e(touchY);
    }

    @Override
    public void setActive(boolean pagerVisible) {
        pagerActive = pagerVisible;
        // showPreloadHint reads pagerActive, so it must run after the assignment. Showing the
        // pager installs the adapter and listener again and jumps to the current part's page.
        // Hiding it gives the back preload view to the tab and, when isChromium() holds, resumes
        // the manager.
        showPreloadHint();
        if (pagerVisible) {
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnPageChangeListener(pagerListener);
            viewPager.setCurrentItem(parts.indexOf(currentPart));
            if (isChromium() && !currentPart.isInternalUrl()) {
                manager.hide();
            }
        }
        else {
            if (backPreloadPart != null) {
                if (backPreloadPart.browserView != null && backPreloadPart.browserView.getView() != null)
                    delegate.getTab().b(backPreloadPart.browserView.getView());
            }
            if (isChromium())
                manager.onResume();
        }
        currentPart.setActive(pagerVisible);
        updatePartFlags();
    }

    @Override
    public void f(boolean toolbarShown) {
        this.toolbarShown = toolbarShown;
        updatePartFlags();
    }

    boolean isChromium() {
        // False while the current part has no view; getType forwards to that view.
        return currentPart.browserView != null && getType() == Browser.Type.Chromium;
    }

    boolean isWebview() {
        return currentPart.browserView != null && getType() == Browser.Type.Webview;
    }

    public BrowserView$Delegate getDelegate() {
        return delegate;
    }

    public BrowserManager getManager() {
        return manager;
    }
    public boolean isForwardPreloadReady() {
        // Ready once the preload has navigated or is no longer a background load.
        return this.forwardPreloadPart != null && (forwardPreloadPart.hasNavigated || !forwardPreloadPart.background);
    }
    HistoryPart getBackPart() {
        // The part before the current one in the list, or null when the current part is first.
        int backIndex = this.parts.indexOf(this.currentPart) - 1;
        return backIndex >= 0 ? (HistoryPart)this.parts.get(backIndex) : null;
    }

    public boolean isDestroying(){
        return this.destroying;
    }

    void showPreloadHint(){
        // Needs the pager shown and a ready forward preload. SettingsManager.z() gates the toast,
        // and e(false) is written after it is shown.
        if (pagerActive && isForwardPreloadReady()) {
            if (SettingsManager.getInstance().z()) {
                OpThemedToast.makeText(SystemUtil.a(), R.string.preload_toast_tip, Toast.LENGTH_LONG)
                        .show();
                SettingsManager.getInstance().e(false);
            }
        }
    }

    public boolean getIdle(){
        return idle;
    }

    // ProxiedBrowserView callbacks
    @Override
    public boolean o() {
        return currentPart.browserView.o();
    }

    @Override
    public NavigationHistory getHistory() {
        // Compose array of part histories lengths and resulting history length
        int[] entryCounts = new int[parts.size()];
        NavigationHistory[] partHistories = new NavigationHistory[parts.size()];
        int sumEntryCount = 0, curNavIndex = 0;
        NavigationHistory history;
        HistoryPart part;
        for (int i = 0; i < parts.size(); i++) {
            part = (HistoryPart) this.parts.get(i);
            history = part.getHistory();
            // curNavIndex stays 0 if the current part is not in the list. E.g. counts 2 and 3,
            // with the current part second at index 1, give total 5, flat index 3 and counts {2,
            // 3}.
            if (currentPart == part)
                curNavIndex = sumEntryCount + history.getCurrentIndex();
            sumEntryCount += (entryCounts[i] = history.getCount());
            partHistories[i] = history;
        }

        return new ProxyBrowserView$2(this, sumEntryCount, partHistories, curNavIndex, entryCounts);
    }

    @Override
    public void goBack() {
        if (!canNavigate())
            return;

        discardBackPreload(); // Remove back preload and reset cache if needed
        // Reset status bar
        EventDispatcher.post(new ShowActionBarOperation(null, true));

        if (currentPart.canGoBack()) // Part has it's own history, navigate there
            currentPart.goBack();
        else {
            HistoryPart backPart = getBackPart();

            if (backPart != null) {
                // Navigate to previous part from list
                NavigationHistory history = backPart.getHistory();
                // Offset count - currentIndex - 1 moves the previous part to its last entry (e.g.
                // 4 entries at index 1 give offset 2, landing on index 3); the switch is not
                // animated.
                backPart.navigateByOffset(history.getCount() - history.getCurrentIndex() - 1);
                switchToPart(backPart, false);
            }
        }
    }

    @Override
    public boolean canGoBack() {
        // Counts earlier parts too, so back is possible from a part's first entry when an earlier
        // part exists.
        return currentPart.canGoBack() || parts.indexOf(currentPart) > 0;
    }

    @Override
    public boolean canGoForward() {
        // Also true when a later part exists; goBackOrForward(1) falls back to the forward preload
        // only when this is false.
        return currentPart.canGoForward() || parts.indexOf(currentPart) < parts.size() - 1;
    }

    @Override
    public void t() {
        // Ignored during an animated switch. Otherwise it drops the back preload, calls t() on the
        // view, and resets idle and the three navigated flags.
        if (!mTransitioning) {
            discardBackPreload();
            currentPart.browserView.t();
            idle = true;
            navigated = false;
            navigatedBack = false;
            navigatedForward = false;
        }
    }

    @Override
    public void u() {
        // A pending snapshot is committed instead of calling the view's u(), and an empty view
        // history skips both; navigatedBack is set in every case.
        discardBackPreload();
        if (currentPart.hasHistorySnapshot()) // If pending history, restore it
            currentPart.commitPendingHistory();
        else if (currentPart.browserView.getHistory().getCount() > 0)
            currentPart.browserView.u();

        navigatedBack = true;
    }

    @Override
    public boolean v() {
        return currentPart.browserView.v();
    }

    @Override
    public boolean w() {
        return currentPart.browserView.w();
    }

    @Override
    public void onDestroy() {
        // destroying is true only while the teardown runs and is reset at the end.
        destroying = true;
        // Pending delayed delegate syncs are dropped first, since they read currentPart, which is
        // nulled below.
        handler.removeCallbacksAndMessages(null);
        instances.remove(this);
        discardBackPreload();
        resetForwardPreload();
        HistoryPart part;
        for (Object part1 : parts) {
            part = (HistoryPart) part1;
            part.discard();
        }
        // Unregistering stops events from reaching this view. The instance must not be used
        // afterwards, as currentPart and delegate are null.
        EventDispatcher.unregister(mEventHandler);
        mEventHandler = null;
        delegate = null;
        currentPart = null;
        parts.clear();
        destroying = false;
    }

    @Override
    public void y() {
        currentPart.browserView.y();
    }

    @Override
    public void z() {
        currentPart.browserView.z();
    }


}
