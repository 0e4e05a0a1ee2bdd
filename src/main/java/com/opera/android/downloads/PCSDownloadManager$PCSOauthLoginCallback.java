/*
 * Callback for the OAuth login dialog: an auth code, or null with an error-display flag.
 */
package com.opera.android.downloads;

public interface PCSDownloadManager$PCSOauthLoginCallback {
	void onResult(String authCode, boolean showError);
}
