package com.opera.android.browser;

import com.opera.android.browser.dialog.PermissionDialog;
import com.opera.android.op.WebMediaPlayState;

import unnamed.FileChooser;

/**
 * A browser view that shows one HistoryPart of a ProxyBrowserView. The proxy forwards the
 * tab's calls to the current part's view; the view reports back to its part through its
 * Delegate, and the part passes on to the tab what concerns the page the tab shows.
 */
public interface ProxiedBrowserView extends BrowserView {

    /**
     * The calls a proxied view makes into the HistoryPart that owns it.
     */
    interface Delegate {
        Tab getTab();

        void onPageReset();

        void onUpdate();

        void onProgressChanged(double progress);

        void onViewportChanged(int width, int height, int minWidth, int minHeight, float density,
                float minScale, int indicatorHeight, int screenHeight);

        void onNavigationUpdated(int historyId, String originalUrl, String url, String faviconUrl,
                String pageTitle, boolean internalUrl, boolean foreground);

        void onNoop(int id, String url, String faviconUrl, String title, boolean internalUrl,
                boolean foreground);

        void onJsAlert(JsDialogRequestResultReceiver handler, boolean disableSuppression,
                String originatingUrl, String message);

        void onJsConfirm(JsDialogRequestResultReceiver handler, boolean disableSuppression,
                String originatingUrl, String message, String toSuppress);

        void onJsPrompt(JsDialogRequestResultReceiver handler, boolean disableSuppression,
                String message, boolean unknownGroup);

        void onJsBeforeUnload(JsDialogRequestResultReceiver handler, boolean disableSuppression,
                String originatingUrl, String message);

        void attachNewView(BrowserView view, boolean toTab);

        void onDialogRequest(DialogRequest request);

        void onDialogDismiss(DialogRequest request);

        void onHistoryChanged(NavigationHistory lastHistory, NavigationHistory currentHistory);

        void onTextSelection(TextSelectionContextMenuInfo info);

        void onPermissionRequest(PermissionDialog.PermissionType type, String origin);

        void onPermissionRequestListener(PermissionDialog.PermissionType type, String origin,
                PermissionDialog.Listener listener);

        void onMediaPlayStateChanged(WebMediaPlayState state);

        void onStatusChanged(String text);

        void onFileChooser(String acceptTypes, String capture, FileChooser.ScriptResultCallback handler);

        void setInBackground(boolean background);

        boolean onContextMenu(BrowserContextMenuInfo info);

        boolean shouldOverrideUrlLoading(String url, boolean fromUser, boolean userGesture);

        void onCloseWindow();

        void setLoading(boolean loading);

        void onStop();

        void setPageTitle(String title);

        void setFullscreenMode(boolean enable);

        void onPause();

        void onLoadFinished();

        void onReload();

        void onUrlCommitted(String url);

        void onPreloadFinished();
    }

    /**
     * A copy of a view's history kept while the part has no view; released once restored
     * into a view or dropped.
     */
    interface NavigationHistorySnapshot extends NavigationHistory {
        void release();
    }

    void setDelegate(Delegate delegate);

    boolean isInitialized();

    boolean isReady();

    String getUrl();

    void loadUrl(String url, Browser.UrlOrigin origin, String postData);

    void reload();

    boolean canGoBack();

    boolean canGoForward();

    void goBackOrForward(int offset);

    boolean canLoadInPlace(String url);

    void pruneForwardHistory();

    NavigationHistory getNavigationHistory();

    NavigationHistorySnapshot getNavigationHistorySnapshot();

    void restoreNavigationHistory(NavigationHistory history, boolean pruneInBackground);

    void restoreSnapshot(NavigationHistorySnapshot snapshot);

    void pushHistoryState(String title, String url);

    void addJavascriptInterface(Object object, String name);

    void setScrollingEnabled(boolean enabled);

    void setInteractive(boolean interactive);

    void setTouchEnabled(boolean enabled);

    boolean isHandlingTouch();

    void setTouchInMiddle(boolean inMiddle);

    void setOrientation(int orientation);

    void setNightMode(boolean nightMode);

    void setHasMediaPlaying(boolean hasMediaPlaying);

    void setToolbarShown(boolean shown);

    void setTouchPoint(float x, float y);

    void setZoomLevel(int zoomLevel);

    void setSizeMode(int sizeMode);

    int getVerticalViewportOffset();

    void setVerticalViewportOffset(int offset);

    void showContextMenu(ContextMenu menu);

    void dismissContextMenu(ContextMenu menu);

    boolean hasOpenMenu();

    void closeMenu();

    void onResume();

    void onStop();

    void destroy();
}
