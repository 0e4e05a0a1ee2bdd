/*
 * Extends BrowserController with what one tab's engine needs from the UI: scroll and viewport,
 * margins, toolbar, theme and night mode, zoom, desktop mode, load progress and URL loading with a
 * referrer policy. TabListener is how the tab reports back: load and navigation events with a
 * PageCallback, window, dialog, permission, file chooser and context-menu requests, and media,
 * fullscreen, title, URL and visibility changes. ContextMenuBuilder hands itself back through
 * setContextMenu after a dismissal or item selection and through clearContextMenu from onClick2.
 */
package unnamed;

import android.view.View;

import com.opera.android.op.WebMediaPlayState;
import com.opera.android.op.WebReferrerPolicy;

public interface TabController extends BrowserController {
    void setScrollPosition(float x, float y);

    void setViewportSize(int width, int height);

    void setListener(TabListener tabListener);

    void setContextMenu(ContextMenuBuilder<?> contextMenuBuilder);

    void setActiveTab(PageList pageList, boolean animate);

    void setToolbarVisibility(Tab.ToolbarVisibility toolbarVisibility, boolean animate);

    void loadUrlWithPolicy(String url, boolean typed, String referrer, String headers, WebReferrerPolicy webReferrerPolicy, boolean replace);

    void setDesktopMode(boolean enabled);

    void setTheme(int theme);

    void setMargins(int top, int bottom);

    void clearContextMenu(ContextMenuBuilder<?> contextMenuBuilder);

    void setNightMode(boolean enabled);

    boolean handleBackKey(boolean longPress);

    void setLoadProgress(int progress);

    void setZoomLevel(int level);

    void reloadPage();

    View getWebView();

    boolean hasPage();

    int getLoadProgress();

    public interface TabListener {
        void onZoom(double zoom);

        void onWindowOpened(int id, String url, String referrer, String name, boolean userGesture, boolean background);

        void onLoadStarted(PageCallback pageCallback, boolean mainFrame, String url, String title);

        void onLoadFinished(PageCallback pageCallback, boolean mainFrame, String url, String title, String detail);

        void onNavigationChanged(PageCallback pageCallback, boolean mainFrame, String url, boolean reload);

        void onTabChanged(TabController tabController, boolean active);

        void onDialogRequested(DialogFactory dialogFactory);

        void onTabSwapped(PageList oldTab, PageList newTab);

        void onPermissionRequested(PermissionDialogFactory.PermissionType permissionType, String origin, PermissionDialogFactory.PermissionListener permissionListener);

        void onMediaStateChanged(WebMediaPlayState webMediaPlayState);

        void onTitleChanged(String title);

        void onFullscreenChanged(boolean fullscreen);

        void onFileChooserRequested(String[] acceptTypes, String capture, FileChooser.ScriptResultCallback callback);

        /**
         * Receives the HitTestContext that BrowserContextMenu builds its entries from.
         */
        boolean onContextMenu(HitTestContext hitTestContext);

        boolean onBeforeUnload(String message, boolean reload, boolean userGesture);

        void onDownloadStarted(PageCallback pageCallback, boolean mainFrame, String url, String mimeType);

        void onScrollStateChanged(boolean scrolling);

        void onSecureChanged(boolean secure);

        void onUrlChanged(String url);

        void onShown();

        void onHidden();

        Tab getNavigationState2();

        void onClosed();

        void onStopped();

        void onResumed();
    }

    public interface PageCallback {
        void onUrlLoaded(String url, boolean success);

        void onVisibilityChanged(boolean visible);
    }
}
