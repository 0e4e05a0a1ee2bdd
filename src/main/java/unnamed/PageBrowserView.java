/*
 * Adapts a single BrowserView to the PageBrowser interface used by tabs. The view comes from a
 * factory chosen by the URL's URI and reports title and URL changes back here. These are stored in
 * a one-entry SinglePageList and passed on to the tab's ViewCallback. Loading a URL records it as
 * the entry's title and posts the load and the listener notifications to a Handler. The static
 * activeView marks which view is currently shown. Most other PageBrowser operations are either
 * ignored, or log an error and call Check.fail.
 */
package unnamed;

import android.net.Uri;
import android.os.Handler;
import android.view.View;

import com.opera.android.browser.BrowserFragment;
import com.opera.android.op.WebReferrerPolicy;
import com.opera.android.utilities.Check;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.WebViewUtils;

public class PageBrowserView implements BrowserView.Listener, PageBrowser {
    private final BrowserView view;
    private final BrowserController.BrowserType sourceType;
    /**
     * Set through setListener. openUrlWithReferrer and the view callbacks call it directly, so it
     * must be set before a URL is opened or the view reports a change.
     */
    private PageBrowser.ViewCallback listener;
    /**
     * Replaced whole by setActiveTab. Its title field holds the last URL opened or reported, which
     * loadSavedUrl loads again.
     */
    private SinglePageList state;

    /**
     * Created with the object, so posted work runs on the looper of the thread that built this
     * browser; release cancels whatever is still queued.
     */
    private final Handler handler = new Handler();

    /**
     * Shared by all instances and read by PluginTab.getNavigationState. setDesktopMode sets it
     * when a view is shown, and only the view that holds it clears it.
     */
    public static BrowserView activeView;
    private final BrowserTab browserTab;

    private PageBrowserView(BrowserTab tab, String url, BrowserController.BrowserType type) {
        // The listener is attached before state is built. The entry starts with the requested URL
        // as its title and the view's own URL as its description.
        browserTab = tab;
        view = createView(url);
        view.setListener(this);
        state = new SinglePageList(url, view.getUrl());
        this.sourceType = type;
    }

    @Override
    public void setActiveTab(PageList list, boolean incognito) {
        // Copies the selected entry into a fresh list. The copy gets a new id from
        // WebViewUtils.nextId(), so ids do not carry over.
        final PageEntry entry = list.getEntry(list.getSelectedIndex());
        state = new SinglePageList(entry.getTitle(), entry.getDescription());
    }

    @Override
    public PageList getHistory() {
        // Hands out a copy, so each call yields a new entry with a fresh id, and changes to the
        // copy do not reach state.
        final PageEntry entry = state.getEntry(state.getSelectedIndex());
        return new SinglePageList(entry.getTitle(), entry.getDescription());
    }

    public void release() {
        // A null token removes every pending callback, including loads posted by
        // openUrlWithReferrer.
        handler.removeCallbacksAndMessages(null);
        if (view != null && PageBrowserView.activeView == view) {
            PageBrowserView.activeView = null;
        }
    }

    @Override
    public BrowserController.BrowserType getBrowserType() {
        return sourceType;
    }

    @Override
    public void setListener(TabController.TabListener listener) {
        // Any TabListener that is not a ViewCallback fails here with ClassCastException.
        this.listener = (PageBrowser.ViewCallback) listener;
    }

    @Override
    public void setDesktopMode(boolean showFullscreen) {
        // true makes this the active view, shows and resumes it, reloads the saved URL and moves
        // the start page to page 1. false clears activeView only if it is this view, then hides
        // and pauses it and moves the start page to the view's tab id.
        if( showFullscreen ) {
            if (PageBrowserView.activeView != view)
                PageBrowserView.activeView = view;

            view.show();
            view.resume();

            loadSavedUrl(0);
            SystemUtil.getActivity().getStartPage().setCurrentPage(1);
        }else{
            if (PageBrowserView.activeView == view)
                PageBrowserView.activeView = null;
            view.hide();
            view.pause();
            SystemUtil.getActivity().getStartPage().setCurrentPage(view.getTabId());
        }
    }

    private BrowserView createView(String url) {
        final Uri uri = Uri.parse(url);
        // A factory registered for the URI wins; otherwise the default factory builds the view.
        BrowserViewFactory factory = BrowserFragment.getViewFactory(uri);
        if( factory == null )
            factory = BrowserFragment.getDefaultViewFactory();

        return factory.create(uri);
    }

    @Override
    public View getWebView() {
        return view.getView();
    }

    @Override
    public PageBrowser.HistoryList getStateAsList() {
        // getHistory always returns a SinglePageList, which implements HistoryList, so this cast
        // holds.
        return (PageBrowser.HistoryList) getHistory();
    }

    @Override
    public String getCurrentTitle() {
        return state.getTitle();
    }

    @Override
    public void restoreFromList(PageBrowser.HistoryList list) {
        // Works like switching tabs: only the selected entry's title and description survive,
        // under a new id.
        setActiveTab(list,false);
    }

    @Override
    public void pushHistoryState(String url, String title) {
        OpLog.error( "OperaPageBrowserView", "push history state is not supporteded.");
        Check.fail();
    }

    @Override
    public void openUrl(final String url, BrowserController.OpenSource source) {
        // Opens with a null referrer.
        openUrlWithReferrer( url, source, null );
    }

    @Override
    public void openUrlWithReferrer(final String url, BrowserController.OpenSource source, String referrer) {
        // Fullscreen is reported on before the load and off again once the posted load has run.
        listener.onFullscreenChanged(true);

        // Recorded before posting, so loadSavedUrl and getCurrentTitle see the new URL even while
        // the load is still queued.
        state.setTitle(url);

        handler.post(new Runnable() {
            @Override
            public void run() {
                final PageBrowser.ViewCallback l = listener;
                view.loadUrl(url);
                // Reports the URL as both the user-entered URL and the title. It also passes a
                // null description, the view's current URL as the instant URL and the id of the
                // current entry.
                l.onPageLoaded(state.getId(), url, url, null, view.getUrl(), true, false);
                listener.onStopped();
                listener.onZoom(100.0);
                listener.onFullscreenChanged(false);
                listener.onTitleChanged(url);
                view.resume();
            }
        });

    }

    public void navigateTo(String url) {
        OpLog.error( "OperaPageBrowserView", "navigation is not supported.");
        Check.fail();
    }

    public void loadSavedUrl(int position) {
        // The position is ignored; the single entry's title, which holds the last URL, is loaded.
        view.loadUrl(state.getTitle());
    }

    @Override
    public void loadUrlWithPolicy(String url, boolean isMainUrl, String source, String isAsync, WebReferrerPolicy viewSizeMode, boolean incognito) {
        OpLog.error( "OperaPageBrowserView", "loading page is not supported.");
        Check.fail();
    }

    @Override
    public void refreshTabs(BrowserController.TabCallback callback, BrowserController.RefreshMode mode, int maxSize, BrowserController.ViewSizeMode sizeMode) {
        if (view == null)
            return;

        // Lazy uses the view's lazy load; any other refresh mode loads the page at once.
        switch (mode) {
            case Lazy: view.loadPageLazy(callback, maxSize, sizeMode); break;
            default: view.loadPage(callback, maxSize, sizeMode); break;
        }
    }

    public boolean savePage(String path) {
        OpLog.error( "OperaPageBrowserView", "save page is not supported.");
        Check.fail();
        return false;
    }

    public void findText(String text) {
        OpLog.error( "OperaPageBrowserView", "find is not supported.");
        Check.fail();
    }

    public void startFind() {
        OpLog.error( "OperaPageBrowserView", "find is not supported.");
        Check.fail();
    }

    public void clearFind() {
        OpLog.error( "OperaPageBrowserView", "find is not supported.");
        Check.fail();
    }

    public void stopFind() {
        OpLog.error( "OperaPageBrowserView", "find is not supported.");
        Check.fail();
    }

    @Override
    public boolean hasPendingState() {
        return false;
    }

    @Override
    public void clearPendingState() {
    }

    @Override
    public void navigateByOffset(int offset) {
        // Steps one entry at a time: an offset of -2 calls goBack twice, 3 calls goForward three
        // times, and 0 does nothing.
        for (; offset < 0; offset++) {
            goBack();
        }
        for (; offset > 0; offset--) {
            goForward();
        }
    }

    @Override
    public void goBack() {
        view.goBack();
    }

    public void goForward() {
        view.goForward();
    }

    @Override
    public void setContextMenu(ContextMenuBuilder builder) {
        OpLog.error( "OperaPageBrowserView", "context menu is not supported.");
        Check.fail();
    }

    @Override
    public void setViewportSize(int width, int height) {
        OpLog.error( "OperaPageBrowserView", "paste is not supported.");
        Check.fail();
    }

    @Override
    public void setMargins(int width, int height) {
        OpLog.error( "OperaPageBrowserView", "text selection is not supported.");
        Check.fail();
    }

    @Override
    public void setTheme(int themeYellow) {}

    @Override
    public void setLoadProgress(int progress) {}

    @Override
    public void setZoomLevel(int level) {}

    public void setPrivate(boolean enable) {}

    @Override
    public void clearContextMenu(ContextMenuBuilder builder) {}

    @Override
    public void setNightMode(boolean enable) {}

    @Override
    public void setScrollPosition(float vertical, float horizontal) {}

    @Override
    public boolean canGoForward() {
        return false;
    }

    public static PageBrowser create(BrowserTab tab, String url, BrowserController.BrowserType sourceType) {
        return new PageBrowserView(tab, url, sourceType);
    }

    @Override
    public void onTitleChanged(String title) {
        // The view's title is kept as the entry description and passed on through the listener's
        // onUrlChanged.
        state.setDescription(title);
        listener.onUrlChanged(title);
    }

    @Override
    public void onUrlChanged(String url) {
        // The view's URL becomes the entry title, which loadSavedUrl reloads, and is passed on
        // through the listener's onTitleChanged.
        state.setTitle(url);
        listener.onTitleChanged(url);
    }

    @Override
    public void setToolbarVisibility(Tab.ToolbarVisibility toolbarVisibility, boolean force) {}

    @Override
    public int getLoadProgress() {
        return view.getProgress();
    }

    @Override
    public int getMaxProgress() {
        // Matches the 0 to 100 range of the view's progress.
        return 100;
    }

    @Override
    public boolean isIncognito() {
        return false;
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public int getSecurityState() {
        return 0;
    }

    @Override
    public boolean canGoBack() {
        return false;
    }

    @Override
    public boolean hasPage() {
        return false;
    }

    @Override
    public boolean isFullscreen() {
        return false;
    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onRestore() {

    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public void stop() {

    }

    @Override
    public void addJsInterface(Object o, String name) {

    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean shouldIntercept(boolean isMainUrl, boolean redirectQueryParams, boolean checkPasswordFlag) {
        return false;
    }

    @Override
    public void reloadPage() {

    }

    @Override
    public void setFullscreen(boolean isFullscreen) {

    }

    @Override
    public void setTextZoom(int size) {

    }

    @Override
    public void destroyBrowser() {

    }

    @Override
    public void pauseBrowser() {

    }

    @Override
    public void resumeBrowser() {

    }

    public void onDetached() {

    }

    @Override
    public Runnable getDeferredAction() {
        return null;
    }

    @Override
    public boolean isUrlBlocked(String url) {
        return false;
    }

    @Override
    public void setDesktopMode2(boolean isDesktopMode) {

    }

    @Override
    public void setNightMode2(boolean isNightMode) {

    }

    @Override
    public void reload() {

    }

    @Override
    public boolean isUrlAllowed(String url) {
        // isUrlBlocked returns false here, so every URL is allowed.
        return !isUrlBlocked(url);
    }

    @Override
    public void stopLoading() {
        stop();
    }

    /**
     * Like the setters above, these are accepted and ignored.
     */
    @Override
    public void setTabIndex(int index) {}

    @Override
    public void hideToolbar() {}

    @Override
    public void showToolbar() {}

    @Override
    public void focusAddressBar() {}

    @Override
    public void hideKeyboard() {}

    @Override
    public void saveState() {}

    @Override
    public void restoreState() {}

    @Override
    public void setReleased(boolean isReleased) {

        // Only a true value releases the view; false leaves it untouched.
        if( isReleased )
            view.release();
    }

    @Override
    public void setFocused(boolean hasFocus) {

    }

    @Override
    public boolean handleBackKey( boolean noPlugins ) {
        return view.handleBack(noPlugins);
    }

    // A page list holding exactly one entry.
    static class SinglePageList implements PageBrowser.HistoryList {
        private final TabPageEntry entry;

        public SinglePageList(String title, String description) {
            // Each list gets a new id from WebViewUtils.nextId and an empty URL, so only the title
            // and description are stored.
            entry = new TabPageEntry(WebViewUtils.nextId(), title, "", description);
        }

        @Override
        public PageEntry getEntry(int index) {
            // The index is ignored: every index returns the one entry.
            return entry;
        }

        void setTitle(String title) {
            entry.setTitle(title);
        }

        void setDescription(String description) {
            entry.setDescription(description);
        }

        String getTitle() {
            return entry.getTitle();
        }

        int getId() {
            return entry.getId();
        }

        @Override
        public int size() {
            return 1;
        }

        @Override
        public int getSelectedIndex() {
            return 0;
        }

        @Override
        public void clearHistory() {
            // There is no history besides the single entry.
        }
    }

    static class TabPageEntry extends SimplePageEntry {
        /**
         * Replaces the -1 id of SimplePageEntry with one fixed at construction.
         */
        private final int id;

        public TabPageEntry(int id, String title, String url, String description) {
            super(title, url, description);
            this.id = id;
        }

        @Override
        public int getId() {
            return id;
        }
    }
}
