/*
 * Hosts system-WebView tabs in a HistoryPager and keeps the process-wide WebView cookie and
 * saved-password stores in step with app settings and clear-data events. The constructor registers
 * an inner event handler on the main dispatcher group and applies the cookie setting, page gap and
 * tab switch mode; release() is the only place that unregisters it. Each getController() call
 * builds a fresh WebviewBrowserView bound back to this manager and passes its WebView to the menu
 * action handlers.
 */
package com.opera.android.browser.webview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import com.opera.android.EventDispatcher;
import com.opera.android.R;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.WebViewUtils;

import unnamed.BrowserController;
import unnamed.BrowserTab;
import unnamed.ClearSavedPasswordsEvent;
import unnamed.HistoryPager;
import unnamed.PageDataClearEvent;
import unnamed.Subscribe;
import unnamed.TabController;
import unnamed.WebViewMenuProvider;
import unnamed.WebviewBrowserView;

/**
 * The browser manager for the integrated system browser.
 */
public class WebviewBrowserManager extends HistoryPager implements BrowserTab {

    /**
     * Subscribed on the Main group from the constructor until release(); each handler acts on the
     * WebView singletons, so it affects every WebView in the process, not only this manager's.
     */
    class WebviewEventHandler {
        private WebviewEventHandler() {
        }

        @Subscribe
        public void onClearCookies(PageDataClearEvent event) {
            CookieManager.getInstance().removeAllCookie();
        }

        @Subscribe
        public void onSettingChanged(SettingChangedEvent event) {
            // Only the accept_cookies key matters, and the value is re-read from SettingsManager
            // rather than taken from the event.
            if ("accept_cookies".equals(event.key)) {
                CookieManager.getInstance().setAcceptCookie(
                        SettingsManager.getInstance().getAcceptCookies());
            }
        }

        @Subscribe
        public void onClearPasswords(ClearSavedPasswordsEvent event) {
            WebViewDatabase.getInstance(getContext()).clearUsernamePassword();
        }
    }

    private final WebviewEventHandler mEventHandler = new WebviewEventHandler();

    public WebviewBrowserManager(Context context, AttributeSet attrs) {
        super(context, attrs);

        EventDispatcher.register(mEventHandler, EventDispatcher.Group.Main);

        CookieManager.getInstance().setAcceptCookie(SettingsManager.getInstance().getAcceptCookies());
        setPageGapEnabled(true);
        // The gap width is the drawable's minimum width, so the gap fits the image drawn in it.
        Drawable gap = context.getResources().getDrawable(R.drawable.page_gape);
        setPageGapWidth(gap.getMinimumWidth());
        setPageGapDrawable(gap);

        setSwitchMode(SettingsManager.getInstance().getTabSwitchMode());
    }

    @Override
    public void activate() {
    }

    @Override
    public void deactivate() {
    }

    @Override
    public void reset() {
    }
    
    @Override
    public void release() {
        EventDispatcher.unregister(mEventHandler);
    }

    private WebviewBrowserView createBrowser() {
        WebviewBrowserView webviewBrowserView = new WebviewBrowserView(getContext());
        webviewBrowserView.setBrowserManager(this);
        initWebViewUtils(webviewBrowserView.getWebView2());
        return webviewBrowserView;
    }
    
    /**
     * The same WebView goes to the handlers for three action types, in this fixed order.
     */
    public void initWebViewUtils(WebView webView) {
        WebViewUtils.dispatchToHandlers(WebViewMenuProvider.ActionType.NATIVE_SHARE, webView);
        WebViewUtils.dispatchToHandlers(WebViewMenuProvider.ActionType.NETWORK_INFO, webView);
        WebViewUtils.dispatchToHandlers(WebViewMenuProvider.ActionType.DRARINO_BROWSER, webView);
    }

    @Override
    public TabController getController() {
        // Builds a new browser view on every call; nothing is cached here.
        return createBrowser();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public BrowserController.BrowserType getBrowserType() {
        return BrowserController.BrowserType.Webview;
    }

}
