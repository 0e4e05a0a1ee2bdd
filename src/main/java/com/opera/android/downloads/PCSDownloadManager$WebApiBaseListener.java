/*
 * Error callback shared by the web API listeners: a code and a message.
 */
package com.opera.android.downloads;

interface PCSDownloadManager$WebApiBaseListener {
	void onError(int errorCode, String errorMsg);
}
