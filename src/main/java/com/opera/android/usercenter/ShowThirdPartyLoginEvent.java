/*
 * Carries a platform name, a URL and a ThirdPartyLoginDialog.Listener together as final fields set
 * once in the constructor.
 */
package com.opera.android.usercenter;

public class ShowThirdPartyLoginEvent {
    public final String platform;

    public final String url;

    public final ThirdPartyLoginDialog.Listener listener;

    public ShowThirdPartyLoginEvent(String platform, String url,
                                    ThirdPartyLoginDialog.Listener listener) {
        this.platform = platform;
        this.url = url;
        this.listener = listener;
    }
}
