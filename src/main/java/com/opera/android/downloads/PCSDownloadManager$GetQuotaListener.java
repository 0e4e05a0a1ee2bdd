/*
 * Callback that receives the total quota and the used amount from queryQuota.
 */
package com.opera.android.downloads;

public interface PCSDownloadManager$GetQuotaListener extends PCSDownloadManager$WebApiBaseListener {
	void onQuota(long quota, long quotaUsed);
}
