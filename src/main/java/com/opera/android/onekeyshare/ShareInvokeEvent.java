package com.opera.android.onekeyshare;

/**
 * Posted when a share is started: from where (e.g. "context_menu", "web_page") and, when known,
 * the URL of the page shared.
 */
public class ShareInvokeEvent {
    public final String source;
    public final String url;

    public ShareInvokeEvent(String source) {
        this(source, null);
    }

    public ShareInvokeEvent(String source, String url) {
        this.source = source;
        this.url = url;
    }
}
