/*
 * Callback that receives a list of PCSDownload entries, or an error through the base interface.
 */
package com.opera.android.downloads;

import java.util.List;

public interface PCSDownloadManager$ListAllDownloadsListener extends PCSDownloadManager$WebApiBaseListener {
	void onListed(List list);
}
