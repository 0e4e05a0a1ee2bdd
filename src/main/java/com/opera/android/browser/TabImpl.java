/*
 * Represents one browser tab. It keeps the tab's URL, title, loading, security and thumbnail
 * state, takes callbacks from its web view as that view's delegate, and publishes each change as
 * an event through EventDispatcher. The attached view lives in a TabImpl$BrowserViewProxy. A
 * second, pending view is held in browserView when a navigation needs a different Browser.Type.
 * Until detachBrowserView swaps that view in, getCurrentBrowserView and getType prefer the pending
 * view, and progress and loading callbacks from the attached view are dropped. Loads go through
 * loadUrlWithOrigin, which picks the engine type, updates the visible URL and loads into the
 * current view; saveState and the state constructor turn history into a snapshot and back.
 */
package com.opera.android.browser;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.opera.android.CachableBitmap;
import com.opera.android.ChangeTabOperation;
import com.opera.android.EventDispatcher;
import com.opera.android.ProgressBarUpdateEvent;
import com.opera.android.ShowFragmentOperation;
import com.opera.android.TabOpenedInBackgroundEvent;
import com.opera.android.actionbar.UpdateActionBarAlignViewEvent;
import com.opera.android.browser.dialog.JsDialogFactory;
import com.opera.android.browser.dialog.PermissionDialog;
import com.opera.android.downloads.DownloadConfirmDialog;
import com.opera.android.downloads.DownloadsUtils;
import com.opera.android.favorites.Favorite;
import com.opera.android.favorites.FavoriteManager;
import com.opera.android.onekeyshare.OneKeyShareEvent;
import com.opera.android.onekeyshare.ShareEntity;
import com.opera.android.onekeyshare.ShareInvokeEvent;
import com.opera.android.op.WebMediaPlayState;
import com.opera.android.op.WebReferrerPolicy;
import com.opera.android.savedpages.SavedPageManager;
import com.opera.android.search.AddSearchEngineOperation;
import com.opera.android.settings.SettingsManager;
import com.opera.android.startpage.WaitingPlaceholderShowEvent;
import com.opera.android.statistic.EventLogger;
import com.opera.android.utilities.DomainUtils;
import com.opera.android.utilities.PooledBitmap;
import com.opera.android.utilities.SiteIconBeautifier;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;
import com.drarino.browser.R;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TabImpl implements Tab, BrowserView$Delegate, ContextMenu$Listener {
    final BrowserFragment fragment;
    // View that is being prepared to replace the current one, if any
    ProxyBrowserView browserView;
    /**
     * Holds the attached view that getBrowserView returns. setBrowserView builds a new proxy,
     * while detachBrowserView swaps the view inside the existing proxy.
     */
    private TabImpl$BrowserViewProxy viewProxy;
    private boolean active;
    private String displayUrl;
    /**
     * Display URL shown before the last loadUrlWithOrigin. It is shown again when that load
     * finishes or when navigateBack cancels a pending view, and every updateVisibleUrl clears it.
     */
    private String previousUrl;
    private String currentUrl;
    private String originalUrl;
    /**
     * Raw, trimmed text of the last requested load; reload falls back to it when history is empty.
     * It is null until the first load, but setBrowserView resets it to an empty string.
     */
    private String typedUrl;
    private Browser.UrlOrigin urlOrigin;
    String pageTitle;
    /**
     * progress and loading are only updated by callbacks that arrive while no pending view exists.
     */
    double progress;
    boolean loading;
    private boolean secure;
    private WebMediaPlayState mediaPlayState;
    private PooledBitmap thumbnail;
    private boolean reloadRequested;
    private boolean backNavigation;
    /**
     * Night-mode setting recorded when the thumbnail was last set; isThumbnailStale compares it
     * with the current setting.
     */
    private boolean thumbnailDisabled;
    /**
     * While true, canGoBack, canGoForward and canReload all report false.
     */
    private boolean frozen;
    /**
     * Set by suspend and cleared again by setBrowserView.
     */
    boolean destroyed;
    /**
     * visibleUrl and title hold the last values published, so their change events fire only when a
     * value differs.
     */
    private String visibleUrl;
    private String title;
    /**
     * Last flag published in TabLoadingStateChangedEvent. Unlike loading, it is also cleared when
     * a pending view is discarded, and the static access$1900 forwarder can set it.
     */
    private boolean loadingState;
    /**
     * Open permission dialogs, each stored as Pair(type, Pair(origin, dialog)), so
     * onPermissionResolved can find and dismiss every dialog that asked the same origin for the
     * same permission.
     */
    private final List pendingDialogs;

    /**
     * Builds a tab around the fragment's default view.
     */
    public TabImpl(BrowserFragment fragment) {
        this(fragment, fragment.createDefaultBrowserView());
    }

    /**
     * The defaults are set before restoreFromView, so a view with empty history leaves URL and
     * title as empty strings rather than null.
     */
    public TabImpl(BrowserFragment fragment, ProxyBrowserView view) {
        this.displayUrl = "";
        this.currentUrl = "";
        this.originalUrl = "";
        this.urlOrigin = Browser.UrlOrigin.Typed;
        this.pageTitle = "";
        this.pendingDialogs = new LinkedList();
        this.fragment = fragment;
        this.restoreFromView(view);
        this.viewProxy = new TabImpl$BrowserViewProxy(this, view);
    }

    /**
     * Rebuilds a tab from a saved snapshot without a live view. URL, title and display URL come
     * from the saved current entry, and the proxy gets a history built over the snapshot. A state
     * that is not a TabImpl$State makes the cast throw ClassCastException.
     */
    public TabImpl(BrowserFragment fragment, Tab$State state) {
        this.displayUrl = "";
        this.currentUrl = "";
        this.originalUrl = "";
        this.urlOrigin = Browser.UrlOrigin.Typed;
        this.pageTitle = "";
        this.pendingDialogs = new LinkedList();
        TabImpl$State savedState = (TabImpl$State)state;
        TabImpl$State$Entry entry = savedState.getCurrentEntry();
        this.setCurrentUrl(entry.url);
        this.setPageTitle(entry.title);
        this.setDisplayUrl(entry.url);
        this.fragment = fragment;
        this.viewProxy = new TabImpl$BrowserViewProxy(this, this.createHistory(savedState));
    }

    /**
     * Returns the attached view's entry that lies offset steps from the current one, or null when
     * that index is out of range. For example, at index 0 an offset of -1 gives -1, and so null.
     */
    private NavigationEntry getEntryAtOffset(int offset) {
        NavigationHistory history = this.getBrowserView().getHistory();
        int index = history.getCurrentIndex() + offset;
        return index >= 0 && index < history.getCount()?this.getBrowserView().getHistory().getEntry(index):null;
    }

    /**
     * Presents the saved state as a NavigationHistory, so the proxy has a history before any view
     * has loaded it.
     */
    private NavigationHistory createHistory(TabImpl$State state) {
        return new TabImpl$2(this, state);
    }

    /**
     * Starts a pending view of the given engine type next to the attached one. Any earlier pending
     * view is suspended first, so at most one exists at a time. The new view gets a
     * TabImpl$PendingBrowserViewDelegate as its delegate. It is given the attached view's history
     * when that history has entries, so its back list matches the tab's.
     */
    private void replaceBrowserView(Browser.Type type) {
        if(this.browserView != null) {
            this.discardBrowserView();
        }

        NavigationHistory history = this.getBrowserView().getHistory();
        this.browserView = this.fragment.createBrowserView(type, null);
        TabImpl$PendingBrowserViewDelegate delegate = new TabImpl$PendingBrowserViewDelegate(this);
        this.browserView.setDelegate(delegate);
        if(history.getCount() > 0) {
            this.browserView.restoreHistory(history, false);
        }

    }

    private void postBitmapRequest(Tab tab, CachableBitmap bitmap) {
        EventDispatcher.post(new TabBitmapRequestEvent(this, bitmap));
    }

    /**
     * Static forwarder to the private postBitmapRequest, for code outside this class's own
     * methods.
     */
    static void access$1500(TabImpl tab, Tab source, CachableBitmap bitmap) {
        tab.postBitmapRequest(source, bitmap);
    }

    /**
     * Asks the user before a download. The dialog gets the file name that DownloadsUtils derives
     * from the URL, and TabImpl$1 keeps the URL, referrer and policy for the moment the dialog
     * completes.
     */
    private void confirmDownload(String url, String referrer, WebReferrerPolicy policy) {
        DownloadConfirmDialog dialog = new DownloadConfirmDialog(DownloadsUtils.getFileName(url), -1L, new TabImpl$1(this, url, referrer, policy));
        ShowFragmentOperation operation = new ShowFragmentOperation(dialog, ShowFragmentOperation.Type.Add, 4097);
        EventDispatcher.post(operation);
    }

    /**
     * A null entry counts as not internal, so a history move to an out-of-range offset is still
     * marked as a back navigation.
     */
    private boolean isInternalEntry(NavigationEntry entry) {
        return entry != null?UrlUtils.isInternalUrl(entry.getUrl()):false;
    }

    private boolean isFileUrl(URL url) {
        return url.getProtocol().equals("file");
    }

    final void goBack() {
        this.getBrowserView().pauseTimers();
    }

    final void goForward() {
        this.getBrowserView().resumeTimers();
    }

    private void notifyActivated() {
        this.postActivatedEvent();
    }

    private void onDeactivated() {
    }

    private void postActivatedEvent() {
        EventDispatcher.post(new TabActivatedEvent(this));
    }

    final void postHistoryChanged() {
        EventDispatcher.post(new TabNavigationHistoryChangedEvent(this));
    }

    /**
     * Makes the pending view the attached one, but only once it has stopped loading; while it is
     * still loading the method returns false and changes nothing. The old view is captured first
     * because getBrowserView returns the new view after the swap. If the tab is active, the active
     * flag moves from the old view to the new one and the fragment is told the view changed. The
     * old view is suspended last.
     */
    final boolean detachBrowserView() {
        if(this.browserView != null && this.browserView.isLoading()) {
            return false;
        } else {
            ProxyBrowserView oldView = this.getBrowserView();
            this.viewProxy.replaceView(this.browserView);
            this.browserView = null;
            if(this.isActive()) {
                oldView.setActive(false);
                this.getBrowserView().setActive(true);
                this.fragment.onTabBrowserViewChanged(this);
            }

            this.onHidden();
            oldView.suspend();
            return true;
        }
    }

    /**
     * Precondition: a pending view exists. The loading state is then published as false, and
     * setLoadingState posts only if it was true.
     */
    private void discardBrowserView() {
        this.browserView.suspend();
        this.browserView = null;
        this.setLoadingState(false);
    }

    /**
     * Returns a site icon to use as a placeholder, but only while the tab is on the start page and
     * a URL is given; in every other case it returns null. The icon size is the
     * debug_placeholder_scale setting taken as a percentage of the favorite thumbnail size. For
     * example, a scale of 50 with a thumb size of 200 gives 50 * 0.01 * 200 = 100 pixels. A
     * Favorite is passed only when the load came from one.
     */
    private Drawable getPlaceholderIcon(String url, Browser.UrlOrigin origin) {
        Object drawable = null;
        if(UrlUtils.isStartPageUrl(this.getUrl()) && url != null) {
            String host = Uri.parse(UrlUtils.ensureHttpScheme(url)).getHost();
            String domain = null;
            if(host != null) {
                domain = DomainUtils.getBaseDomain(host);
            }

            int size = (int)(SettingsManager.getInstance().getInt("debug_placeholder_scale") * 0.01F * FavoriteManager.getInstance().getThumbSize());
            // A null host, from a URL that Uri cannot split into parts, skips the icon and leaves
            // the result null.
            if(host != null) {
                Favorite favorite = null;
                if(origin == Browser.UrlOrigin.Favorite) {
                    favorite = (Favorite)origin.getData();
                }

                Bitmap bitmap = SiteIconBeautifier.getFavoriteIcon(favorite, size, size, host, domain);
                if(bitmap != null) {
                    drawable = new BitmapDrawable(SystemUtil.getContext().getResources(), bitmap);
                }
            }
        }

        return (Drawable)drawable;
    }

    private void postLoadingProgress(double progress) {
        EventDispatcher.post(new TabLoadingProgressChangedEvent(this, progress));
    }

    /**
     * Wraps the caller's requester in a TabImpl$TabBitmapRequester bound to this tab before asking
     * the attached view.
     */
    final void requestBitmap(Browser.BitmapRequester requester, Browser.BitmapRequestFlag flag, int height) {
        TabImpl$TabBitmapRequester tabRequester = new TabImpl$TabBitmapRequester(this, requester);
        this.getBrowserView().requestBitmap(tabRequester, flag, height);
    }

    /**
     * Copies URL and title from the view's current history entry. A null or empty history, or a
     * null entry, leaves both fields as they were.
     */
    private void restoreFromView(ProxyBrowserView view) {
        NavigationHistory history = view.getHistory();
        if(history != null && history.getCount() > 0) {
            NavigationEntry entry = history.getEntry(history.getCurrentIndex());
            if(entry != null) {
                this.setCurrentUrl(entry.getUrl());
                this.setPageTitle(entry.getTitle());
            }
        }

    }

    /**
     * Static forwarders to the private progress and loading-state methods. Unlike setProgress and
     * setLoading, they skip the check for a pending view.
     */
    static void access$1800(TabImpl tab, double progress) {
        tab.postLoadingProgress(progress);
    }

    static void access$1900(TabImpl tab, boolean loading) {
        tab.setLoadingState(loading);
    }

    private boolean isLocalUrl(URL url) {
        return url.getHost().equals("127.0.0.1") || url.getHost().equals("localhost");
    }

    /**
     * Runs navigateTo for the target entry, so a pending view of the right engine exists before
     * the history move. An out-of-range offset does nothing.
     */
    private void navigateToOffset(int offset) {
        NavigationEntry entry = this.getEntryAtOffset(offset);
        if(entry != null) {
            this.navigateTo(entry.getUrl());
        }

    }

    /**
     * The URL, original URL and page title setters store null as an empty string, so their getters
     * never return null.
     */
    private void setCurrentUrl(String url) {
        this.currentUrl = url != null?url:"";
    }

    private void setOriginalUrl(String url) {
        this.originalUrl = url != null?url:"";
    }

    private void postThumbnailUpdated(boolean changed) {
        EventDispatcher.post(new TabThumbnailUpdatedEvent(this, changed));
    }

    private void setDisplayUrl(String url) {
        // Null and blank URLs display as an empty string; all others go through
        // UrlUtils.toDisplayUrl.
        this.displayUrl = url != null && !UrlUtils.isBlankUrl(url)?UrlUtils.toDisplayUrl(url):"";
    }

    /**
     * Posts only when the value changes, so repeated calls with the same flag send nothing.
     */
    private void setLoadingState(boolean loading) {
        if(this.loadingState != loading) {
            this.loadingState = loading;
            EventDispatcher.post(new TabLoadingStateChangedEvent(this, loading));
        }

    }

    private void setPageTitle(String title) {
        this.pageTitle = title != null?title:"";
    }

    private void postSecurityChanged(boolean secure) {
        EventDispatcher.post(new TabSecurityChangedEvent(this, secure));
    }

    /**
     * A null URL is always published, even when visibleUrl is already null; any other URL is
     * published only when it differs.
     */
    private void setVisibleUrl(String url) {
        if(url == null || !url.equals(this.visibleUrl)) {
            this.visibleUrl = url;
            EventDispatcher.post(new TabVisibleUrlChanged(this, url));
        }

    }

    private void postNavigated(boolean navigated) {
        EventDispatcher.post(new TabNavigatedEvent(this, navigated));
    }

    /**
     * Publishes when the stored title is null or differs. A null argument while a title is stored
     * is published too, since equals(null) is false.
     */
    private void setTitle(String title) {
        if(this.title == null || !this.title.equals(title)) {
            this.title = title;
            EventDispatcher.post(new TabTitleChangedEvent(this, title));
        }

    }

    final Browser.Type resolveBrowserType(String url) {
        Browser.Type type;
        if(url == null) {
            type = Browser.Type.getDefault();
        } else if(SavedPageManager.getInstance().getSavedPage(url) != null) {
            type = Browser.Type.Webview;
        } else if(this.isOperaScheme(url)) {
            type = Browser.Type.getDefault();
        } else {
            URL parsed = this.parseUrl(url);
            URL target = parsed;
            if(parsed == null) {
                target = this.parseUrl("http://" + url);
            }

            if(target != null && (this.isFileUrl(target) || this.isLocalUrl(target) || UrlUtils.isPrivateHost(target.getHost()))) {
                type = Browser.Type.getDefault();
            } else {
                type = BrowserTypeFilter.getType(url, this.fragment.getPreferredType());
            }
        }

        return type;
    }

    private URL parseUrl(String url) {
        try {
            return new URL(url);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A case-sensitive prefix test.
     */
    private boolean isOperaScheme(String url) {
        return url.startsWith("opera:");
    }

    /**
     * Used when a favorite is opened while a page is loading. If the engine type must change, the
     * tab is rebuilt around a new view for the URL through setBrowserView, which resets the tab's
     * state, and the old history is restored into that view. The history is read before
     * setBrowserView because that call destroys the old proxy.
     */
    private void openFavorite(String url) {
        Browser.Type type = this.resolveBrowserType(url);
        if(type != this.getCurrentBrowserView().getType()) {
            ProxyBrowserView view = this.fragment.createBrowserView(type, url);
            NavigationHistory history = this.getBrowserView().getHistory();
            this.setBrowserView(view);
            view.restoreHistory(history, true);
        }

    }

    /**
     * If the URL needs a different engine than the current view, shows the toast text from
     * BrowserTypeFilter (when there is any) and starts a pending view of that type. The caller
     * then loads the URL into getCurrentBrowserView. When the type matches, nothing happens.
     */
    private void navigateTo(String url) {
        Browser.Type type = this.resolveBrowserType(url);
        if(type != this.getCurrentBrowserView().getType()) {
            String message = BrowserTypeFilter.getUrl(url, this.getBrowserView().getType(), true);
            if(message != null) {
                EventDispatcher.post(new ShowTabToastEvent(message));
            }

            this.replaceBrowserView(type);
        }

    }

    @Override
    public void onLowMemory() {
        this.getBrowserView().onLowMemory();
    }

    @Override
    public void pauseTimers() {
        this.viewProxy.pauseTimers();
    }

    @Override
    public void resumeTimers() {
        this.viewProxy.resumeTimers();
    }

    @Override
    public void clearSelection() {
        this.getBrowserView().clearSelection();
    }

    @Override
    public void clearMatches() {
        this.getBrowserView().clearMatches();
    }

    @Override
    public void clearFormData() {
        this.getBrowserView().clearFormData();
    }

    @Override
    public void clearCache() {
        this.getBrowserView().clearCache();
    }

    @Override
    public Browser.Type getType() {
        // Reports the pending view's engine while a pending view exists.
        return this.browserView != null?this.browserView.getType():this.getBrowserView().getType();
    }

    @Override
    public void clearHistory() {
        this.viewProxy.clearHistory();
    }

    @Override
    public boolean hasSelection() {
        // Returns false when no view is attached, rather than querying the proxy's view.
        return this.hasView()?this.getBrowserView().hasSelection():false;
    }

    @Override
    public String getDisplayUrl() {
        return this.displayUrl;
    }

    @Override
    public String getUrl() {
        return this.currentUrl;
    }

    @Override
    public String getOriginalUrl() {
        return this.originalUrl;
    }

    @Override
    public String getTypedUrl() {
        return this.typedUrl;
    }

    @Override
    public Browser.UrlOrigin getUrlOrigin() {
        return this.urlOrigin;
    }

    @Override
    public String getPageTitle() {
        return this.pageTitle;
    }

    @Override
    public WebMediaPlayState getMediaPlayState() {
        // Null, either before any media callback or after setBrowserView, reads as MediaInactive.
        return this.mediaPlayState == null?WebMediaPlayState.MediaInactive:this.mediaPlayState;
    }

    @Override
    public PooledBitmap getThumbnail() {
        return this.thumbnail;
    }

    @Override
    public ProxyBrowserView getBrowserView() {
        return this.viewProxy.getView();
    }

    @Override
    public Tab$State getState() {
        return this.saveState();
    }

    @Override
    public boolean isBackNavigation() {
        return this.backNavigation;
    }

    @Override
    public boolean isReloadRequested() {
        return this.reloadRequested;
    }

    @Override
    public boolean isThumbnailStale() {
        // True when night mode is on now but was off when the thumbnail was last set, for example
        // a thumbnail captured in day mode after night mode is switched on. A thumbnail set in
        // night mode is never stale.
        return !this.thumbnailDisabled && SettingsManager.getInstance().isNightMode();
    }

    @Override
    public boolean isBlankPage() {
        return UrlUtils.isBlankUrl(this.currentUrl);
    }

    @Override
    public boolean isEditing() {
        return this.getBrowserView().isEditing();
    }

    @Override
    public Drawable getPlaceholderDrawable() {
        return this.getPlaceholderIcon(this.typedUrl, this.urlOrigin);
    }

    @Override
    public void onHistoryChanged() {
        this.postHistoryChanged();
    }

    @Override
    public void setProgress(double progress) {
        // Progress from the attached view is dropped while a pending view exists.
        if(this.browserView == null) {
            this.progress = progress;
            this.postLoadingProgress(progress);
        }

    }

    @Override
    public void onGestureEvent(int type, int x, int y, int dx, float velocityX, float velocityY, int width, int height) {
        this.fragment.handleGestureEvent(this, type, x, y, dx, velocityX, velocityY, width, height);
    }

    @Override
    public void onPageStarted(int id, String url, String originalUrl, String title, boolean sameDocument, boolean navigated) {
        // Clears backNavigation first, so a newly started page is not reported as a back
        // navigation. It then stores URL, original URL and title, and posts the navigated, title
        // and history events in that order.
        this.backNavigation = false;
        this.setCurrentUrl(url);
        this.setOriginalUrl(originalUrl);
        this.setPageTitle(title);
        this.postNavigated(navigated);
        this.setTitle(this.getPageTitle());
        this.postHistoryChanged();
    }

    @Override
    public void addView(View view) {
        this.fragment.addView(view);
    }

    @Override
    public void requestBitmapFor(Browser.BitmapRequester requester, Browser.BitmapRequestFlag flag, int height) {
        this.viewProxy.requestBitmap(requester, flag, height);
    }

    @Override
    public void requestBitmapWithCallback(Browser.BitmapRequester requester, Browser.BitmapRequestFlag flag, Runnable callback, int width, int height) {
        this.viewProxy.requestBitmapWithCallback(requester, flag, callback, width, height);
    }

    @Override
    public void addFrameCallback(Browser$FrameCallbackRequester requester) {
        this.getBrowserView().addFrameCallback(requester);
    }

    @Override
    public void showJsAlert(BrowserView$JsDialogRequestResultReceiver receiver, boolean suppressible, String url, String message) {
        this.fragment.showDialog(this, JsDialogFactory.createAlertDialog(receiver, suppressible, url, message));
    }

    @Override
    public void showJsConfirm(BrowserView$JsDialogRequestResultReceiver receiver, boolean suppressible, String url, String message, String defaultValue) {
        this.fragment.showDialog(this, JsDialogFactory.createConfirmDialog(receiver, suppressible, url, message, defaultValue));
    }

    @Override
    public void showJsPrompt(BrowserView$JsDialogRequestResultReceiver receiver, boolean suppressible, String message, boolean reload) {
        this.fragment.showDialog(this, JsDialogFactory.createPromptDialog(receiver, suppressible, message, reload));
    }

    @Override
    public void adoptView(BrowserView view, boolean inFront) {
        // A view that the page asks to open is wrapped in a new TabImpl and inserted through the
        // fragment. The view must be a ProxyBrowserView, or the cast throws.
        this.fragment.insertTab(this, new TabImpl(this.fragment, (ProxyBrowserView)view), inFront);
    }

    /**
     * Carries out a chosen context-menu action on the link, image or touch point described by
     * info. Downloads follow the confirmation setting: when it is on, a dialog is shown; when it
     * is off, the file is fetched directly only if storage is available. Actions not listed do
     * nothing.
     */
    public void handleContextMenu(ContextMenu$Action action, BrowserContextMenuInfo info) {
        boolean inFront = false;
        switch(action) {
        case OPEN_IMAGE:
            this.fragment.openUrl(this, info.getImageUrl(), Browser.UrlOrigin.Link, true);
            break;
        case SHARE_IMAGE: {
            ShareEntity entity = ShareEntity.create();
            entity.setImageUrl(info.getImageUrl());
            entity.setText(SystemUtil.getContext().getResources().getString(R.string.share_image_string));
            EventDispatcher.post(new OneKeyShareEvent(entity));
            EventDispatcher.post(new ShareInvokeEvent("context_menu"));
            break;
        }
        case OPEN_IN_NEW_TAB_BACKGROUND:
        case OPEN_IN_NEW_TAB: {
            // Both tab-opening actions share this block. Only the foreground action sets inFront,
            // and only the background action posts TabOpenedInBackgroundEvent.
            if(action == ContextMenu$Action.OPEN_IN_NEW_TAB_BACKGROUND) {
                EventDispatcher.post(new TabOpenedInBackgroundEvent());
            } else {
                inFront = true;
            }

            this.fragment.openInNewTab(this, inFront, info.getLinkUrl(), Browser.UrlOrigin.Link);
            String eventName;
            if(inFront) {
                eventName = EventLogger.Name.CONTEXT_MENU_OPEN_IN_FRONT_TAB.getValue();
            } else {
                eventName = EventLogger.Name.CONTEXT_MENU_OPEN_IN_BACKGROUND_TAB.getValue();
            }

            EventLogger.logEvent(EventLogger.Scope.UI, eventName);
            break;
        }
        case PASTE: {
            Rect rect = info.getTouchRect();
            // Pastes at the centre of the touch rectangle; for example, a rectangle from (10,20)
            // to (30,40) pastes at (20,30).
            this.getBrowserView().pasteAt(rect.centerX(), rect.centerY());
            break;
        }
        case SAVE_LINK:
            if(SettingsManager.getInstance().isDownloadConfirmationEnabled()) {
                this.confirmDownload(info.getLinkUrl(), info.getReferrer(), info.getReferrerPolicy());
                break;
            }

            // With confirmation off and no storage available, nothing happens and no message is
            // shown here.
            if(DownloadsUtils.isStorageAvailable(0L)) {
                this.getBrowserView().download(null, false, info.getLinkUrl(), info.getReferrer(), info.getReferrerPolicy(), false);
            }
            break;
        // Same as SAVE_LINK, but for the image URL.
        case SAVE_URL:
            if(SettingsManager.getInstance().isDownloadConfirmationEnabled()) {
                this.confirmDownload(info.getImageUrl(), info.getReferrer(), info.getReferrerPolicy());
                break;
            }

            if(DownloadsUtils.isStorageAvailable(0L)) {
                this.getBrowserView().download(null, false, info.getImageUrl(), info.getReferrer(), info.getReferrerPolicy(), false);
            }
            break;
        case SELECT_TEXT: {
            Rect rect = info.getTouchRect();
            this.getBrowserView().selectTextAt(rect.centerX(), rect.centerY());
            break;
        }
        case ADD_SEARCH_ENGINE:
            EventDispatcher.post(new AddSearchEngineOperation(info.getSearchFormUrl(), this.getPageTitle()));
            break;
        default:
            break;
        }
    }

    @Override
    public void handleContextMenuBase(ContextMenu$Action action, ContextMenuInfo info) {
        // info must be a BrowserContextMenuInfo, or the cast throws.
        this.handleContextMenu(action, (BrowserContextMenuInfo)info);
    }

    @Override
    public void showDialog(DialogRequest request) {
        this.fragment.showDialog(this, request);
    }

    @Override
    public void onHistoryUpdated(NavigationHistory oldHistory, NavigationHistory newHistory) {
    }

    /**
     * Rebinds the tab to another view and resets its state. The tab is deactivated first, while
     * the old view is still attached. suspend then destroys the proxy and any pending view; it
     * sets destroyed, which is cleared again right away. URL, thumbnail, security, media and
     * dialog state are reset. restoreFromView then fills URL and title from the new view's
     * history, and reactivating posts a TabActivatedEvent.
     */
    public void setBrowserView(ProxyBrowserView view) {
        this.setActive(false);
        this.frozen = false;
        this.suspend();
        this.destroyed = false;
        this.thumbnail = null;
        this.displayUrl = "";
        this.previousUrl = null;
        this.currentUrl = "";
        this.originalUrl = "";
        this.typedUrl = "";
        this.urlOrigin = Browser.UrlOrigin.Typed;
        this.loading = false;
        this.secure = false;
        this.mediaPlayState = null;
        this.browserView = null;
        this.pendingDialogs.clear();
        this.restoreFromView(view);
        this.viewProxy = new TabImpl$BrowserViewProxy(this, view);
        this.setActive(true);
    }

    @Override
    public void setActionBarBehavior(Tab$ActionBarBehavior behavior, boolean animate) {
        // Meant only for the active tab; with assertions disabled, the call goes through anyway.
        assert this.active;

        this.viewProxy.getView().setActionBarBehavior(behavior, animate);
    }

    @Override
    public void showTextSelectionMenu(TextSelectionContextMenuInfo info) {
        this.fragment.showTextSelectionMenu(this, info);
    }

    @Override
    public void onPermissionResolved(PermissionDialog.PermissionType type, String origin) {
        // Matching entries are removed once their dialog is dismissed.
        for(Iterator it = this.pendingDialogs.iterator(); it.hasNext();) {
            // Each matching entry is removed through the iterator, which avoids
            // ConcurrentModificationException, before its dialog is dismissed. Every entry with
            // the same type and origin is handled, not just the first.
            Pair pair = (Pair)it.next();
            if(pair.first == type && ((String)((Pair)pair.second).first).equals(origin)) {
                it.remove();
                this.dismissDialog((DialogRequest)((Pair)pair.second).second);
            }
        }

    }

    /**
     * Maps each permission type to an allow-list key, a deny-list key and dialog strings.
     * Geolocation is also gated by the geolocation setting and answers onUnavailable when that
     * setting is off. Otherwise a stored allow wins over a stored deny, so an origin on both lists
     * is allowed. An origin on neither list gets a dialog, which is tracked in pendingDialogs.
     */
    @Override
    public void requestPermission(PermissionDialog.PermissionType type, String origin, PermissionDialog.Listener listener) {
        String denyList = null;
        int messageId = 0;
        boolean enabled = true;
        SettingsManager settings = SettingsManager.getInstance();
        int titleId;
        String allowList;
        switch(type) {
        case FullscreenPermission:
            allowList = "fullscreen_allow_list";
            denyList = "fullscreen_deny_list";
            titleId = R.string.fullscreen_dialog_title;
            messageId = R.string.host_entering_fullscreen;
            break;
        case GeolocationPermission:
            allowList = "geolocation_allow_list";
            denyList = "geolocation_deny_list";
            titleId = R.string.geolocation_permission_dialog_title;
            messageId = R.string.geolocation_permission_dialog_message;
            enabled = settings.getBoolean("geolocation");
            break;
        case UserMediaPermission:
            allowList = "user_media_allow_list";
            denyList = "user_media_deny_list";
            titleId = R.string.user_media_dialog_title;
            messageId = R.string.user_media_dialog_message;
            break;
        case QuotaPermission:
            allowList = "quota_allow_list";
            denyList = "quota_deny_list";
            titleId = R.string.quota_permission_dialog_title;
            messageId = R.string.quota_permission_dialog_message;
            break;
        default:
            titleId = 0;
            allowList = null;
            break;
        }

        if(enabled) {
            if(settings.getStringSet(allowList).contains(origin)) {
                listener.onAllowed();
            } else if(settings.getStringSet(denyList).contains(origin)) {
                listener.onDenied();
            } else {
                PermissionDialog dialog = new PermissionDialog(titleId, messageId, origin, allowList, denyList, listener);
                this.pendingDialogs.add(new Pair(type, new Pair(origin, dialog)));
                this.showDialog(dialog);
            }
        } else {
            listener.onUnavailable();
        }

    }

    @Override
    public void setMediaPlayState(WebMediaPlayState state) {
        this.mediaPlayState = state;
        this.fragment.onMediaPlayStateChanged(this, state);
    }

    @Override
    public void setThumbnail(PooledBitmap bitmap, boolean notify, boolean changed) {
        // Reference counting: the old bitmap is released and the new one retained only when they
        // differ, so passing the current bitmap again leaves its count unchanged. The night-mode
        // flag is recorded on every call, even for null.
        if(bitmap != this.thumbnail) {
            if(this.thumbnail != null) {
                this.thumbnail.release();
            }

            if(bitmap != null) {
                bitmap.retain();
            }
        }

        this.thumbnailDisabled = SettingsManager.getInstance().isNightMode();
        this.thumbnail = bitmap;
        // A null bitmap clears the thumbnail without posting an event.
        if(bitmap != null && notify) {
            this.postThumbnailUpdated(changed);
        }

    }

    @Override
    public void updateVisibleUrl(String url) {
        // Clears previousUrl, so a caller that wants to keep the old display URL must save it
        // before calling.
        this.previousUrl = null;
        this.setDisplayUrl(url);
        this.setVisibleUrl(this.displayUrl);
    }

    @Override
    public void loadUrl(String url, Browser.UrlOrigin origin) {
        this.loadUrlWithOrigin(url, origin, (String)null);
    }

    @Override
    public void loadUrlWithOrigin(String url, Browser.UrlOrigin origin, String referrer) {
        // Precondition: url is non-null, since trim would throw NullPointerException. The same URL
        // as the current page becomes a reload, unless it is a special URL.
        url = url.trim();
        this.typedUrl = url;
        this.urlOrigin = origin;
        if(UrlUtils.isSameUrl(url, this.currentUrl) && !UrlUtils.isSpecialUrl(url)) {
            this.reload();
        } else {
            String fixedUrl = UrlUtils.fixupUrl(url);
            if(UrlUtils.isStartPageUrl(this.getUrl())) {
                WaitingPlaceholderShowEvent event = new WaitingPlaceholderShowEvent(true, this.getPlaceholderDrawable());
                EventDispatcher.post(event);
            }

            // Saved before updateVisibleUrl clears previousUrl, then put back, so finishing or
            // cancelling the load can show the earlier address again. For example, loading b.com
            // while on a.com leaves previousUrl as the display form of a.com.
            String lastDisplayUrl = this.displayUrl;
            this.updateVisibleUrl(fixedUrl);
            this.previousUrl = lastDisplayUrl;
            // A favorite opened during a load may rebuild the tab; any other load may start a
            // pending view. Either way the URL then loads into getCurrentBrowserView, which is the
            // pending view when one was started.
            if(origin == Browser.UrlOrigin.Favorite && this.isLoading()) {
                this.openFavorite(fixedUrl);
            } else {
                this.navigateTo(fixedUrl);
            }

            this.getCurrentBrowserView().loadUrl(fixedUrl, origin);
        }

    }

    @Override
    public void showFileChooser(String acceptType, String capture, SelectFileDialog$Listener listener) {
        // Ignored for an inactive tab, and the listener is then not called here.
        if(this.isActive()) {
            this.fragment.showFileChooser(acceptType, capture, listener);
        }

    }

    @Override
    public void setLoading(boolean loading) {
        // A finished load ends the back-navigation mark, and a started load consumes the reload
        // request.
        if(!loading) {
            this.backNavigation = false;
        } else {
            this.reloadRequested = false;
        }

        // Callbacks from the attached view are ignored while a pending view exists. When loading
        // goes from true to false, a LoadingFinished bitmap is requested at the visible content
        // height. This happens before loading is updated, because the transition test reads the
        // old value.
        if(this.browserView == null) {
            if(!loading && this.loading) {
                this.viewProxy.requestBitmap(null, Browser.BitmapRequestFlag.LoadingFinished, SystemUtil.getActivity().getContentView().getVisibleHeight());
            }

            if(loading != this.loading) {
                this.loading = loading;
                this.setLoadingState(loading);
            }

            // After a load finishes, a saved previousUrl is shown again, and updateVisibleUrl then
            // clears it.
            if(!loading && this.previousUrl != null) {
                this.updateVisibleUrl(this.previousUrl);
            }

        }
    }

    @Override
    public boolean showContextMenu(BrowserContextMenuInfo info) {
        return this.fragment.showContextMenu(this, info);
    }

    /**
     * Only URLs opened by a user gesture are handled. Play Store URLs go to
     * ExternalProtocolsHandler. Any other URL is treated as a load: navigateTo may start a pending
     * view, and if it does, TabImpl$3 is posted through a new Handler on the calling thread's
     * Looper and true is returned. Without a gesture, or when the engine type stays the same, the
     * result is false.
     */
    @Override
    public boolean handleExternalUrl(String url, boolean userGesture, boolean redirect) {
        boolean handled = false;
        if(userGesture) {
            if(ExternalProtocolsHandler.handlePlayStoreUrl(url)) {
                handled = true;
            } else {
                this.typedUrl = url;
                this.navigateTo(url);
                if(this.browserView != null) {
                    (new Handler()).post(new TabImpl$3(this, url));
                    handled = true;
                }
            }
        }

        return handled;
    }

    public boolean hasView() {
        // True only while the proxy holds an attached view.
        return this.viewProxy.attachedView != null;
    }

    /**
     * Builds a persistable snapshot of the history. Non-persistable entries are dropped, and each
     * one dropped at or before the current index moves the saved index down by one, never below
     * 0. For example, [A, B(not persistable), C(current, index 2)] is saved as [A, C] with
     * currentIndex 1.
     */
    public TabImpl$State saveState() {
        NavigationHistory history = this.getHistory();
        TabImpl$State state = new TabImpl$State();
        state.entries = new ArrayList();
        state.currentIndex = history.getCurrentIndex();

        for(int i = 0; i < history.getCount(); ++i) {
            NavigationEntry entry = history.getEntry(i);
            if(entry.isPersistable()) {
                String url = entry.getUrl();
                String originalUrl = entry.getOriginalUrl();
                String title = entry.getTitle();
                TabImpl$State$Entry savedEntry = new TabImpl$State$Entry(url, originalUrl, title);
                state.entries.add(savedEntry);
            } else if(i <= history.getCurrentIndex() && state.currentIndex > 0) {
                --state.currentIndex;
            }
        }

        // The extra current and pending histories are saved only when the proxy's history is a
        // ProxyBrowserViewNavigationHistory; otherwise both stay unset.
        NavigationHistory proxyHistory = this.viewProxy.getHistory();
        if(proxyHistory instanceof ProxyBrowserViewNavigationHistory) {
            state.currentHistory = ((ProxyBrowserViewNavigationHistory)proxyHistory).getCurrentHistory();
            state.pendingHistory = ((ProxyBrowserViewNavigationHistory)proxyHistory).getPendingHistory();
        }

        return state;
    }

    public ProxyBrowserView getCurrentBrowserView() {
        // Returns the pending view if one exists, otherwise the attached view; loads, stops and
        // history moves act on this view.
        return this.browserView != null?this.browserView:this.getBrowserView();
    }

    @Override
    public void close() {
        EventDispatcher.post(new CloseTabOperation(this));
    }

    @Override
    public void navigateHistory(int offset) {
        // Moves offset steps through history. backNavigation is set unless the target entry is
        // internal, so an out-of-range offset still counts as a back navigation. navigateToOffset
        // switches the engine if needed, and the move then runs on the current view after its
        // navigation state is reset.
        EventDispatcher.post(new GoBackOrForwardEvent());
        NavigationEntry entry = this.getEntryAtOffset(offset);
        this.backNavigation = !this.isInternalEntry(entry);
        this.navigateToOffset(offset);
        this.getCurrentBrowserView().resetNavigationState();
        this.getCurrentBrowserView().goToOffset(offset);
    }

    @Override
    public void removeView(View view) {
        this.fragment.removeView(view);
    }

    @Override
    public void showJsDialog(BrowserView$JsDialogRequestResultReceiver receiver, boolean suppressible, String url, String message) {
        this.fragment.showDialog(this, JsDialogFactory.createDialog(receiver, suppressible, url, message));
    }

    @Override
    public void dismissDialog(DialogRequest request) {
        this.fragment.dismissDialog(request);
    }

    @Override
    public void evaluateJs(String script) {
        this.getBrowserView().evaluateJs(script);
    }

    @Override
    public void setSecure(boolean secure) {
        this.secure = secure;
        this.postSecurityChanged(secure);
    }

    @Override
    public void activate() {
        // When a different tab is active, the switch is left to a ChangeTabOperation event. With
        // no active tab, or when this tab is already active, the fragment activates it directly.
        Tab activeTab = this.fragment.getActiveTab();
        if(activeTab != null && activeTab != this) {
            EventDispatcher.post(new ChangeTabOperation(activeTab, this));
        } else {
            this.fragment.activateTab(this);
        }

    }

    @Override
    public void setCurrentUrlTitle(String title) {
        this.setPageTitle(title);
        this.setTitle(this.getPageTitle());
    }

    @Override
    public void setToolbarVisible(boolean visible) {
        this.fragment.setToolbarVisible(visible);
    }

    @Override
    public void onHidden() {
        this.fragment.onTabHidden();
    }

    @Override
    public void setActive(boolean active) {
        // Acts only when the flag changes. Deactivating a tab with no attached view skips the view
        // and UI update, while activating always reaches getBrowserView.
        if(this.active != active) {
            this.active = active;
            if(active || this.hasView()) {
                this.getBrowserView().setActive(active);
                this.fragment.updateUi();
            }

            if(active) {
                this.notifyActivated();
            } else {
                this.onDeactivated();
            }

        }
    }

    @Override
    public void markReloadRequested() {
        this.reloadRequested = true;
    }

    @Override
    public void refreshUi() {
        this.fragment.updateUi();
    }

    @Override
    public Tab getTab() {
        return this;
    }

    @Override
    public OperaPage getOperaPage() {
        return OperaPageBrowserView.currentPage;
    }

    @Override
    public boolean isActive() {
        return this.active;
    }

    @Override
    public boolean isSecure() {
        return this.secure;
    }

    @Override
    public boolean isVisible() {
        return this.active && this.fragment.isShown();
    }

    @Override
    public boolean isLoading() {
        return this.loading;
    }

    @Override
    public boolean hasNavigableUrl() {
        // Empty URLs, blank pages and private-browsing tabs all count as not navigable.
        return !TextUtils.isEmpty(this.currentUrl) && !UrlUtils.isBlankUrl(this.currentUrl) && !this.isPrivateBrowsing();
    }

    @Override
    public boolean canGoBack() {
        // frozen overrides whatever the proxy reports.
        return !this.frozen && this.viewProxy.canGoBack();
    }

    @Override
    public boolean hasSecurityIssue() {
        return this.getBrowserView().hasSecurityIssue();
    }

    @Override
    public NavigationHistory getHistory() {
        return this.viewProxy.getHistory();
    }

    @Override
    public void navigateBack() {
        // Handles three cases. A pending view that is still waiting, redirecting or failed is
        // cancelled and discarded, the progress bar is hidden and the previous address is shown
        // again, leaving the attached page as it was. Otherwise, if the current view can go back
        // and has not failed, it steps back one entry as navigateHistory(-1) does, but a view with
        // a pending navigation only has that navigation reset. If neither applies, loading stops
        // and the progress bar is hidden.
        if(this.browserView != null && (this.browserView.isWaitingForResponse() || this.browserView.isRedirecting() || this.browserView.isLoadFailed())) {
            this.browserView.setCancelled(true);
            this.browserView.stop();
            this.discardBrowserView();
            ProgressBarUpdateEvent event = new ProgressBarUpdateEvent(false);
            EventDispatcher.post(event);
            if(this.previousUrl != null) {
                this.updateVisibleUrl(this.previousUrl);
            }
        } else if(this.getCurrentBrowserView().canGoBack() && !this.getCurrentBrowserView().isLoadFailed()) {
            EventDispatcher.post(new GoBackOrForwardEvent());
            NavigationEntry entry = this.getEntryAtOffset(-1);
            this.backNavigation = !this.isInternalEntry(entry);
            this.navigateToOffset(-1);
            if(this.getCurrentBrowserView().hasPendingNavigation()) {
                this.getCurrentBrowserView().resetNavigationState();
            } else {
                this.getCurrentBrowserView().navigateBack();
            }
        } else {
            this.stop();
            ProgressBarUpdateEvent event = new ProgressBarUpdateEvent(false);
            EventDispatcher.post(event);
        }

    }

    @Override
    public boolean canGoForward() {
        return !this.frozen && this.getCurrentBrowserView().canGoForward();
    }

    @Override
    public boolean canReload() {
        return !this.frozen && this.getCurrentBrowserView().canReload();
    }

    @Override
    public void stop() {
        // OperaPageBrowserView.currentPage is a static field shared by all tabs, so this check
        // does not depend on this tab's own view.
        if(this.getOperaPage() != null) {
            WaitingPlaceholderShowEvent placeholderEvent = new WaitingPlaceholderShowEvent(false, (Drawable)null);
            EventDispatcher.post(placeholderEvent);
            UpdateActionBarAlignViewEvent alignEvent = new UpdateActionBarAlignViewEvent(UpdateActionBarAlignViewEvent.Type.UPDATE);
            EventDispatcher.post(alignEvent);
        }

        this.getCurrentBrowserView().stop();
    }

    @Override
    public void reload() {
        // With history present, navigateToOffset(0) first re-checks the engine for the current
        // entry, then the current view reloads. With no history, the last typed URL is loaded
        // again. With neither, nothing happens.
        if(this.getHistory().getCount() > 0) {
            this.navigateToOffset(0);
            this.getCurrentBrowserView().reload();
        } else if(this.typedUrl != null) {
            this.loadUrl(this.typedUrl, this.urlOrigin);
        }

    }

    @Override
    public boolean isScrolling() {
        return this.getBrowserView().isScrolling();
    }

    @Override
    public boolean isPrivateBrowsing() {
        return this.getBrowserView().isPrivateBrowsing();
    }

    @Override
    public void suspend() {
        // Marks the tab destroyed and destroys the proxy's view. Any pending view is suspended
        // too, but it stays in browserView.
        this.destroyed = true;
        this.viewProxy.destroy();
        if(this.browserView != null) {
            this.browserView.suspend();
        }

    }

    @Override
    public void onPause() {
        this.getBrowserView().onPause();
    }

    @Override
    public void onDestroy() {
        this.getBrowserView().onDestroy();
    }
}
