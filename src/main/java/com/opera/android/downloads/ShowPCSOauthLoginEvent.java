/*
 * Event that carries a PCSDownloadManager$PCSOauthLoginCallback to whoever handles it.
 */
package com.opera.android.downloads;

public class ShowPCSOauthLoginEvent {
    public final PCSDownloadManager$PCSOauthLoginCallback callback;

    public ShowPCSOauthLoginEvent(PCSDownloadManager$PCSOauthLoginCallback callback) {
        this.callback = callback;
    }
}
