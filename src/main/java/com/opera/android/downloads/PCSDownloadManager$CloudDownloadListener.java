/*
 * Callback for a cloud download submission; onTaskId receives the server-assigned task id.
 */
package com.opera.android.downloads;

public interface PCSDownloadManager$CloudDownloadListener extends PCSDownloadManager$WebApiBaseListener {
	void onTaskId(long taskId);
}
