package com.opera.android.browser;

import android.graphics.drawable.Drawable;

import com.opera.android.op.WebMediaPlayState;
import com.opera.android.utilities.PooledBitmap;

/**
 * A browser tab: the page it shows, its history and its state, as the rest of the app sees it.
 * TabImpl is the implementation; the calls a tab's browser view makes back into it are in
 * BrowserView.Delegate.
 */
public interface Tab {

    /**
     * What a tab saves of itself so that it can be restored (TabImpl.State).
     */
    interface State {
    }

    /**
     * How the action bar follows the page's scrolling.
     */
    enum ActionBarBehavior {
    }

    Browser.Type getType();

    BrowserView getBrowserView();

    State getState();

    NavigationHistory getHistory();

    OperaPage getOperaPage();

    String getUrl();

    String getDisplayUrl();

    String getOriginalUrl();

    String getTypedUrl();

    String getPageTitle();

    Browser.UrlOrigin getUrlOrigin();

    Drawable getPlaceholderDrawable();

    PooledBitmap getThumbnail();

    void setThumbnail(PooledBitmap bitmap, boolean notify, boolean changed);

    boolean isThumbnailStale();

    WebMediaPlayState getMediaPlayState();

    boolean isActive();

    void setActive(boolean active);

    void activate();

    boolean isVisible();

    boolean isLoading();

    boolean isSecure();

    boolean hasSecurityIssue();

    boolean isPrivateBrowsing();

    boolean isBlankPage();

    boolean hasNavigableUrl();

    boolean isBackNavigation();

    boolean isReloadRequested();

    void markReloadRequested();

    boolean isEditing();

    boolean isScrolling();

    boolean hasSelection();

    void clearSelection();

    void clearMatches();

    void clearFormData();

    void clearCache();

    void clearHistory();

    boolean canGoBack();

    boolean canGoForward();

    boolean canReload();

    void navigateBack();

    void navigateHistory(int offset);

    void loadUrl(String url, Browser.UrlOrigin origin);

    void loadUrlWithOrigin(String url, Browser.UrlOrigin origin, String referrer);

    void reload();

    void stop();

    void evaluateJs(String script);

    void requestBitmapFor(Browser.BitmapRequester requester, Browser.BitmapRequestFlag flag, int height);

    void requestBitmapWithCallback(Browser.BitmapRequester requester, Browser.BitmapRequestFlag flag,
            Runnable callback, int width, int height);

    void addFrameCallback(Browser.FrameCallbackRequester requester);

    void setActionBarBehavior(ActionBarBehavior behavior, boolean animate);

    void refreshUi();

    void pauseTimers();

    void resumeTimers();

    void suspend();

    void onHidden();

    void onPause();

    void onLowMemory();

    void onDestroy();

    void close();
}
