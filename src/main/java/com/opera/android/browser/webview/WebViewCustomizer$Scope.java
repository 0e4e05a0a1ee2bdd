package com.opera.android.browser.webview;

public enum WebViewCustomizer$Scope {
    NATIVE_SHARE,
    NETWORK_INFO,
    DRARINO_BROWSER;
}
