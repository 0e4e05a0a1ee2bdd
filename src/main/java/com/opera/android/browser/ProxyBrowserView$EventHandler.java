/*
 * Receives app-wide events through EventDispatcher and writes their values into the owning view's
 * flags or applies them to its parts. It is registered in the ProxyBrowserView constructor and
 * unregistered in onDestroy.
 */
package com.opera.android.browser;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.opera.android.EnableHistoryPartViewPagerScrollEvent;
import com.opera.android.SuggestionPopupEvent;
import com.opera.android.TabMenuVisibilityChangedEvent;
import com.opera.android.browser.userjs.LoadJsEvent;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;

class ProxyBrowserView$EventHandler {
    final ProxyBrowserView proxyView;

    ProxyBrowserView$EventHandler(ProxyBrowserView view) {
        proxyView = view;
    }

    public void onEnableDragScroll(EnableHistoryPartViewPagerScrollEvent event) {
        proxyView.viewPager.enableDragScroll(event.a);
    }

    public void onSuggestionPopup(SuggestionPopupEvent event) {
        proxyView.suggestionVisible = event.a;
    }

    public void onTabMenuVisibilityChanged(TabMenuVisibilityChangedEvent event) {
        proxyView.tabMenuVisible = event.a;
    }

    public void onDebuggingEnabled(BrowserViewDebuggingEnabledEvent event) {
        // The flag is static, so it covers every instance; enabling it drops all history parts
        // except the current one.
        ProxyBrowserView.remoteDebuggingEnabled = event.enabled;

        if (ProxyBrowserView.remoteDebuggingEnabled)
            proxyView.clearHistoryParts();
    }

    public void onLoadJs(LoadJsEvent event) {
        // The script goes only to the current part, and only when its url matches exactly; an
        // empty url never matches.
        if (TextUtils.isEmpty(event.url) || !event.url.equals(proxyView.currentPart.getCurrentUrl()))
            return;

        proxyView.currentPart.evaluateJs(event.script);
    }

    public void onSettingChanged(SettingChangedEvent event) {
        // Turning preload off discards a forward preload that has not navigated yet; turning it on
        // lets the current part flush a navigation it held back.
        if (event.a.equals("preload")) {
            proxyView.preloadEnabled = SettingsManager.getInstance().x();
            if (!proxyView.preloadEnabled) {
                if (proxyView.hasForwardPreload()) {
                    // Discard forward preload
                    proxyView.resetForwardPreload();
                }
            }
            else
                proxyView.currentPart.flushPendingNavigation();
        }
        else if (event.a.equals("compression"))
            proxyView.compressionEnabled = SettingsManager.getInstance().b("compression");
        else if (event.a.equals("night_mode")) {
            // Only with the pager shown: the current part gets night mode applied again, while any
            // preload parts disable it.
            if (proxyView.pagerActive) {
                proxyView.currentPart.applyNightMode(true);
                if (proxyView.forwardPreloadPart != null) {
                    proxyView.forwardPreloadPart.disableNightMode();
                }
                if (proxyView.backPreloadPart != null) {
                    proxyView.backPreloadPart.disableNightMode();
                }
            }

            // Half a second later, cached parts of every instance that have no attached view are
            // destroyed, whether or not this pager is shown.
            new Handler(Looper.getMainLooper()).postDelayed(new ProxyBrowserView$EventHandler$1(this), 500l);
        }
    }
}
