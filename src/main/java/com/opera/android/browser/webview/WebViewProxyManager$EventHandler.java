package com.opera.android.browser.webview;

import android.content.Context;

import com.opera.android.ConnectivityChangedEvent;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.turbo.TurboProxy;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;

import org.apache.http.HttpHost;

class WebViewProxyManager$EventHandler {

    public void onConnectivityChanged(ConnectivityChangedEvent event) {
        WebViewProxyManager.turboProxy.resetReachability();
        if (!event.connected) {
            WebViewProxyManager.resetState();
        }
        if (event.success && event.connected) {
            WebViewProxyManager.updateNetworkState();
            WebViewProxyManager.turboProxy.scheduleStart();
            WebViewProxyManager.refreshProxy();
        }
    }

    public void onSettingChanged(SettingChangedEvent event) {
        if (event.key.equals("compression")) {
            WebViewProxyManager.refreshProxy();
        } else if ("turbo_wifi_enable".equals(event.key) && DeviceInfoUtils.isWifiConnected(SystemUtil.getContext())) {
            WebViewProxyManager.refreshProxy();
        }
    }

    @SuppressWarnings("unused")
    public void onTurboProxyAvailabilityChanged(TurboProxy.TurboProxyAvailabilityChangedEvent event) {
        Context context = SystemUtil.getContext();
        if (!event.isAvailable() || !WebViewProxyManager.shouldUseProxy(context)) {
            WebViewProxyManager.applyProxy(context);
        } else {
            WebViewProxyManager.applyProxyWithHost(context, new HttpHost(event.host, event.port));
        }
    }
}
