/*
 * Stand-in for the Sina Weibo SDK, which no registry serves, named by its obfuscated names: the
 * app's Weibo sign-in settings (app key, redirect url, scope).
 */
package com.sina.weibo.sdk.a;

import android.content.Context;

public class b {
    final String appKey;
    final String redirectUrl;
    final String scope;

    public b(Context context, String appKey, String redirectUrl, String scope) {
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
        this.scope = scope;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getScope() {
        return scope;
    }
}
