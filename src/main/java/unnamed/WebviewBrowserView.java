package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.drarino.browser.R;
import com.opera.android.EventDispatcher;
import com.opera.android.adfilter.AdFilterManager;
import com.opera.android.browser.BrowserFragment;
import com.opera.android.op.WebReferrerPolicy;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;
import com.opera.android.utilities.WebViewUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The page browser of the integrated system browser: one GestureWebView in a frame. Made by
 * WebviewBrowserManager, which hands it to ProxyBrowserView as the tab's page browser. Every
 * load passes the process-wide UrlInterceptor first, and every WebView gets the app name and
 * the user-agent suffix set through the static setters.
 */
public class WebviewBrowserView extends FrameLayout implements PageBrowser, ScriptCallback {

    /**
     * Decides whether a URL the page navigates to is handled by the app instead of the WebView.
     */
    public interface UrlInterceptor {
        boolean shouldIntercept(WebviewBrowserView view, String url);
    }

    private static String appName;
    private static String userAgentSuffix;
    private static UrlInterceptor urlInterceptor;

    public static void setAppName(String name) {
        appName = name;
    }

    public static void setUserAgentSuffix(String suffix) {
        userAgentSuffix = suffix;
    }

    public static void setUrlInterceptor(UrlInterceptor interceptor) {
        urlInterceptor = interceptor;
    }

    private final GestureWebView webView;
    private BrowserTab browserManager;
    private TabController.TabListener listener;
    private int tabIndex;
    private int loadProgress;
    private boolean loading;
    private boolean released;
    private boolean fullscreen;
    private boolean desktopMode;
    private boolean nightMode;
    private String pendingUrl;
    private String receivedTitle;
    /** The page that started last: the first party of its requests, which the engine asks about off the UI thread. */
    private volatile String pageUrl;
    private final Map<String, Object> jsInterfaces = new HashMap<>();
    /** A page's video shown fullscreen (onShowCustomView), and the engine's callback to end it. */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    public WebviewBrowserView(Context context) {
        super(context);
        webView = GestureWebView.create(context, this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        applyUserAgent();
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new PageChromeClient());
        webView.setDownloadListener(WebViewUtils.createDownloadListener(webView, null));
        addView(webView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    private void applyUserAgent() {
        WebSettings settings = webView.getSettings();
        // The user agent setting's string, else the WebView's own.
        String agent = WebViewUtils.getUserAgent();
        if (agent == null) {
            agent = settings.getUserAgentString();
        }
        if (agent == null) {
            agent = "";
        }
        if (appName != null && !agent.contains(appName)) {
            agent = agent + " " + appName;
        }
        if (userAgentSuffix != null && !userAgentSuffix.isEmpty() && !agent.endsWith(userAgentSuffix)) {
            agent = agent + " " + userAgentSuffix;
        }
        settings.setUserAgentString(agent.trim());
    }

    public void setBrowserManager(BrowserTab manager) {
        browserManager = manager;
    }

    public BrowserTab getBrowserManager() {
        return browserManager;
    }

    public WebView getWebView2() {
        return webView;
    }

    /** The page's view: this frame, which holds the WebView. */
    @Override
    public View getWebView() {
        return this;
    }

    /**
     * GestureWebView calls this after a long press; the tab decides which menu to show.
     */
    public boolean showContextMenu(HitTestContext context) {
        return listener != null && listener.onContextMenu(context);
    }

    private static BrowserFragment browserFragment() {
        return (BrowserFragment) SystemUtil.getActivity().getSupportFragmentManager().findFragmentById(R.id.browser_fragment);
    }

    /**
     * Ends a page's fullscreen video: the tabs' overlay and the main screen's bars come back, and
     * the engine is told.
     */
    private void leaveCustomView() {
        if (customView == null) {
            return;
        }
        customView = null;
        fullscreen = false;
        browserFragment().setOverlayView(null);
        browserFragment().setFullscreen(false);
        EventDispatcher.post(new FullscreenRequestEvent(false));
        customViewCallback.onCustomViewHidden();
    }

    private boolean intercepts(String url) {
        return urlInterceptor != null && urlInterceptor.shouldIntercept(this, url);
    }

    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links to other apps' protocols (tel:, mailto:, market:, intent:...) go out of the page;
            // the app's own action:// URLs are the interceptor's (plugins).
            return intercepts(url) || (!URLUtil.isNetworkUrl(url) && !url.startsWith("action:")
                    && ExternalUrlHandler.openLink(url));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            pageUrl = url;
            receivedTitle = null;
            if (listener instanceof PageBrowser.ViewCallback) {
                ((PageBrowser.ViewCallback) listener).onLoadStarted();
            }
            if (listener != null) {
                // The listener takes the page's URL through onTitleChanged and its title through
                // onUrlChanged.
                listener.onTitleChanged(url);
                listener.onSecureChanged(isSecure());
                // The tab's loading flag, as the start page reports it.
                listener.onFullscreenChanged(true);
            }
        }

        /** A request of the page that the ad filter blocks is answered empty instead of fetched. */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (!request.isForMainFrame() && isUrlBlocked(request.getUrl().toString())) {
                return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
            }
            return null;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            EventDispatcher.post(new ResourceErrorEvent(view, errorCode, description, failingUrl));
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
            listener.onDialogRequested(new AuthenticationDialogFactory(host, realm, null,
                    new AuthenticationDialogFactory.AuthListener() {
                        @Override
                        public void onCancelled() {
                            handler.cancel();
                        }

                        @Override
                        public void onAuthenticate(String username, String password) {
                            handler.proceed(username, password);
                        }
                    }, false));
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
            listener.onDialogRequested(new SslWarningDialogFactory(new SslWarningDialogFactory.SslWarningListener() {
                @Override
                public void onVisibilityChanged(boolean remember) {
                    handler.proceed();
                }

                @Override
                public void onShowDetails() {
                    listener.onDialogRequested(new CertificateDialogFactory(() -> { }, error.getCertificate()));
                }

                @Override
                public void onCancel2(boolean remember) {
                    handler.cancel();
                }
            }, error));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            // The page's blocked requests reach the count that the ad filter's settings row shows.
            AdFilterManager.getInstance().saveBlockCount();
            loadProgress = getMaxProgress();
            String title = receivedTitle != null ? receivedTitle : view.getTitle();
            if (listener instanceof PageBrowser.ViewCallback) {
                // The entered URL, the page's URL, its title (the tab's title and description); a
                // web page, not an internal one.
                ((PageBrowser.ViewCallback) listener).onPageLoaded(tabIndex, url, url, title,
                        title, false, false);
            }
            if (listener != null) {
                listener.onUrlChanged(title); // the page's title, now that the tab has the page's URL
                listener.onStopped();
                listener.onZoom(getMaxProgress());
                listener.onFullscreenChanged(false);
            }
        }
    }

    /** Hands a page script dialog's answer back to the WebView: OK (with the prompt text) or cancel. */
    private static class ScriptResult implements TabController.PageCallback {
        private final JsResult result;

        ScriptResult(JsResult result) {
            this.result = result;
        }

        @Override
        public void onUrlLoaded(String text, boolean suppress) {
            if (result instanceof JsPromptResult) {
                ((JsPromptResult) result).confirm(text);
            } else {
                result.confirm();
            }
        }

        @Override
        public void onVisibilityChanged(boolean suppress) {
            result.cancel();
        }
    }

    private class PageChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            listener.onLoadStarted(new ScriptResult(result), false, url, message);
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            listener.onDownloadStarted(new ScriptResult(result), false, url, message);
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            listener.onLoadFinished(new ScriptResult(result), false, url, message, defaultValue);
            return true;
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            listener.onNavigationChanged(new ScriptResult(result), false, message, false);
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            listener.onPermissionRequested(PermissionDialogFactory.PermissionType.GeolocationPermission, origin,
                    new PermissionDialogFactory.PermissionListener() {
                        @Override
                        public void onAllow() {
                            callback.invoke(origin, true, false);
                        }

                        @Override
                        public void onDeny() {
                            callback.invoke(origin, false, false);
                        }

                        @Override
                        public void onCancel() {
                            callback.invoke(origin, false, false);
                        }
                    });
        }

        /** A page's camera or microphone request: the tab asks as for a user media permission. */
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            listener.onPermissionRequested(PermissionDialogFactory.PermissionType.UserMediaPermission,
                    request.getOrigin().toString(), new PermissionDialogFactory.PermissionListener() {
                        // The engine takes one answer; the dialog's dismissal after a choice cancels too.
                        private boolean answered;

                        private void answer(boolean allow) {
                            if (!answered) {
                                answered = true;
                                if (allow) {
                                    request.grant(request.getResources());
                                } else {
                                    request.deny();
                                }
                            }
                        }

                        @Override
                        public void onAllow() {
                            answer(true);
                        }

                        @Override
                        public void onDeny() {
                            answer(false);
                        }

                        @Override
                        public void onCancel() {
                            answer(false);
                        }
                    });
        }

        /** A page's file input: the tab's chooser picks the file, the page gets its URI. */
        @Override
        public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback,
                FileChooserParams params) {
            if (listener == null) {
                return false;
            }
            listener.onFileChooserRequested(params.getAcceptTypes(), params.isCaptureEnabled() ? "camera" : null,
                    new FileChooser.ScriptResultCallback() {
                        @Override
                        public void onResult(boolean success, String uri) {
                            filePathCallback.onReceiveValue(success ? new Uri[] {Uri.parse(uri)} : null);
                        }
                    });
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            loadProgress = newProgress;
            if (listener != null) {
                listener.onZoom(newProgress);
            }
        }

        /** The page's favicon is kept by host, where the site icons look for it. */
        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            WebpageFaviconStore.getInstance().saveFavicon(view.getUrl(), icon);
        }

        /**
         * A page's video asks for fullscreen: its view covers the tabs as their overlay, the main
         * screen leaves its bars, and back (through the tabs' fullscreen) ends it.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            customView = view;
            customViewCallback = callback;
            fullscreen = true;
            browserFragment().setOverlayView(view);
            browserFragment().setFullscreen(true);
            EventDispatcher.post(new FullscreenRequestEvent(true));
        }

        @Override
        public void onHideCustomView() {
            leaveCustomView();
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            receivedTitle = title;
            if (listener instanceof PageBrowser.ViewCallback) {
                ((PageBrowser.ViewCallback) listener).onTitle(title);
            }
            if (listener != null && !loading) { // a loading page's title waits for the page (onPageFinished)
                listener.onUrlChanged(title);
            }
        }
    }

    /**
     * The WebView's back-forward list, entries titled by their URL as the tabs store them.
     */
    private class WebHistoryList implements PageBrowser.HistoryList {
        private final List<PageEntry> entries = new ArrayList<>();
        private final int selected;

        WebHistoryList() {
            WebBackForwardList list = webView.copyBackForwardList();
            int size = list == null ? 0 : list.getSize();
            for (int i = 0; i < size; i++) {
                WebHistoryItem item = list.getItemAtIndex(i);
                entries.add(new SimplePageEntry(item.getUrl(), item.getUrl(), item.getTitle()));
            }
            if (size == 0 && webView.getUrl() != null) {
                entries.add(new SimplePageEntry(webView.getUrl(), webView.getUrl(), webView.getTitle()));
            }
            selected = size == 0 ? entries.size() - 1 : list.getCurrentIndex();
        }

        @Override
        public void clearHistory() {
            webView.clearHistory();
            entries.clear();
        }

        @Override
        public int size() {
            return entries.size();
        }

        @Override
        public PageEntry getEntry(int index) {
            return entries.get(index);
        }

        @Override
        public int getSelectedIndex() {
            return selected;
        }
    }

    // BrowserController

    @Override
    public void setTabIndex(int index) {
        tabIndex = index;
    }

    @Override
    public void refreshTabs(BrowserController.TabCallback tabCallback, BrowserController.RefreshMode refreshMode,
            int i, BrowserController.ViewSizeMode viewSizeMode) {
    }

    @Override
    public void openUrl(String url, BrowserController.OpenSource openSource) {
        navigateTo(url);
    }

    @Override
    public void openUrlWithReferrer(String url, BrowserController.OpenSource openSource, String referrer) {
        if (referrer == null) {
            navigateTo(url);
            return;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", referrer);
        if (!intercepts(url)) {
            webView.loadUrl(UrlUtils.customizeUrl(url), headers);
        }
    }

    @Override
    public boolean isReady() {
        return !released;
    }

    @Override
    public PageList getHistory() {
        return new WebHistoryList();
    }

    @Override
    public boolean isUrlAllowed(String url) {
        return !isUrlBlocked(url);
    }

    @Override
    public void reload() {
        webView.reload();
    }

    @Override
    public void navigateTo(String url) {
        if (url == null || intercepts(url)) {
            return;
        }
        webView.loadUrl(UrlUtils.customizeUrl(url));
    }

    @Override
    public boolean isIncognito() {
        return false;
    }

    @Override
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    @Override
    public boolean canGoForward() {
        return webView.canGoForward();
    }

    @Override
    public void stopLoading() {
        webView.stopLoading();
        loading = false;
    }

    @Override
    public void goBack() {
        webView.goBack();
    }

    @Override
    public Runnable getDeferredAction() {
        return null;
    }

    @Override
    public boolean isFullscreen() {
        return fullscreen;
    }

    /** BrowserFragment.setFullscreen asks this when back leaves the tabs' fullscreen. */
    @Override
    public void hideToolbar() {
        leaveCustomView();
    }

    @Override
    public void showToolbar() {
    }

    @Override
    public void focusAddressBar() {
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    @Override
    public void pauseBrowser() {
        webView.onPause();
    }

    @Override
    public void resumeBrowser() {
        webView.onResume();
    }

    @Override
    public void saveState() {
    }

    @Override
    public void restoreState() {
    }

    @Override
    public BrowserController.BrowserType getBrowserType() {
        return BrowserController.BrowserType.Webview;
    }

    @Override
    public void destroyBrowser() {
        release();
    }

    // TabController

    @Override
    public void setScrollPosition(float x, float y) {
        webView.scrollTo((int) x, (int) y);
    }

    @Override
    public void setViewportSize(int width, int height) {
    }

    @Override
    public void setListener(TabController.TabListener tabListener) {
        listener = tabListener;
    }

    @Override
    public void setContextMenu(ContextMenuBuilder<?> contextMenuBuilder) {
    }

    @Override
    public void setActiveTab(PageList pageList, boolean animate) {
        if (pageList == null || pageList.size() == 0 || pageList.getSelectedIndex() < 0) {
            return;
        }
        navigateTo(pageList.getEntry(pageList.getSelectedIndex()).getTitle());
    }

    @Override
    public void setToolbarVisibility(Tab.ToolbarVisibility toolbarVisibility, boolean animate) {
    }

    @Override
    public void loadUrlWithPolicy(String filename, boolean verified, String url, String referrer,
            WebReferrerPolicy webReferrerPolicy, boolean noprompt) {
        // The tab's context menu downloads url (a link or a source) under the name it was given.
        DownloadServiceBridge.getInstance().addDownload(filename, null, verified, referrer, url,
                webView.getSettings().getUserAgentString(), null, null, -1, null, noprompt);
    }

    /** The page becomes the shown one of its tab (true) or leaves it (false). */
    @Override
    public void setDesktopMode(boolean active) {
        if (active) {
            resumeBrowser();
        } else {
            pauseBrowser();
        }
    }

    @Override
    public void setTheme(int theme) {
    }

    @Override
    public void setMargins(int top, int bottom) {
        setPadding(0, top, 0, bottom);
    }

    @Override
    public void clearContextMenu(ContextMenuBuilder<?> contextMenuBuilder) {
    }

    @Override
    public void setNightMode(boolean enabled) {
        nightMode = enabled;
    }

    @Override
    public boolean handleBackKey(boolean longPress) {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void setLoadProgress(int progress) {
        loadProgress = progress;
    }

    @Override
    public void setZoomLevel(int level) {
        // Level 0, the tab's default, is the text size setting's percent.
        webView.getSettings().setTextZoom(level > 0 ? level : SettingsManager.getInstance().getFontSizePercent());
    }

    @Override
    public void reloadPage() {
        webView.reload();
    }

    @Override
    public boolean hasPage() {
        return webView.getUrl() != null;
    }

    @Override
    public int getLoadProgress() {
        return loadProgress;
    }

    // PageBrowser

    @Override
    public int getMaxProgress() {
        return 100;
    }

    @Override
    public boolean isSecure() {
        String url = webView.getUrl();
        return url != null && url.startsWith("https:");
    }

    @Override
    public int getSecurityState() {
        return isSecure() ? 1 : 0;
    }

    @Override
    public void addJsInterface(Object o, String name) {
        jsInterfaces.put(name, o);
        webView.addJavascriptInterface(o, name);
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void stop() {
        stopLoading();
    }

    @Override
    public PageBrowser.HistoryList getStateAsList() {
        return new WebHistoryList();
    }

    @Override
    public String getCurrentTitle() {
        // The page's URL, as the pages' lists keep it under their title: the proxy and its parts
        // take this as the part's URL.
        return webView.getUrl();
    }

    @Override
    public void restoreFromList(PageBrowser.HistoryList list) {
        setActiveTab(list, false);
    }

    @Override
    public void setFullscreen(boolean isFullscreen) {
        fullscreen = isFullscreen;
        if (listener != null) {
            listener.onFullscreenChanged(isFullscreen);
        }
    }

    @Override
    public void pushHistoryState(String url, String title) {
        pendingUrl = url;
    }

    @Override
    public void setTextZoom(int zoomDelta) {
        WebSettings settings = webView.getSettings();
        settings.setTextZoom(settings.getTextZoom() + zoomDelta);
    }

    @Override
    public boolean shouldIntercept(boolean isMainUrl, boolean redirectQueryParams, boolean checkPasswordFlag) {
        return isMainUrl && webView.getUrl() != null && intercepts(webView.getUrl());
    }

    /** Runs a script that the tab hands over (user scripts, night mode) in the page. */
    @Override
    public void executeScript(String script) {
        webView.evaluateJavascript(script, null);
    }

    /** The ad filter's answer for a request of the page; one to another host is third party. */
    @Override
    public boolean isUrlBlocked(String url) {
        String pageHost = pageUrl == null ? null : Uri.parse(pageUrl).getHost();
        String host = Uri.parse(url).getHost();
        return AdFilterManager.getInstance().shouldBlockResource(url, pageHost, host == null || !host.equals(pageHost));
    }

    @Override
    public void setDesktopMode2(boolean isDesktopMode) {
        desktopMode = isDesktopMode;
        webView.getSettings().setUseWideViewPort(isDesktopMode);
        webView.getSettings().setLoadWithOverviewMode(isDesktopMode);
    }

    @Override
    public void setNightMode2(boolean isPrivate) {
        setNightMode(isPrivate);
    }

    @Override
    public void setReleased(boolean released) {
        this.released = released;
    }

    @Override
    public void setFocused(boolean focused) {
        if (focused) {
            webView.requestFocus();
        } else {
            webView.clearFocus();
        }
    }

    @Override
    public void onLowMemory() {
        webView.freeMemory();
    }

    @Override
    public boolean hasPendingState() {
        return pendingUrl != null;
    }

    @Override
    public void clearPendingState() {
        pendingUrl = null;
    }

    @Override
    public void navigateByOffset(int offset) {
        webView.goBackOrForward(offset);
    }

    @Override
    public void onRestore() {
        if (pendingUrl != null) {
            navigateTo(pendingUrl);
            pendingUrl = null;
        }
    }

    public void release() {
        released = true;
        for (String name : jsInterfaces.keySet()) {
            webView.removeJavascriptInterface(name);
        }
        jsInterfaces.clear();
        webView.destroy();
    }
}
