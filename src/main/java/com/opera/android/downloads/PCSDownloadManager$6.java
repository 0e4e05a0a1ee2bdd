package com.opera.android.downloads;

import com.opera.android.EventDispatcher;
import com.opera.android.browser.webview.downloads.WebviewDownloadProxy;

import java.util.Iterator;
import java.util.List;

/**
 * Runs after the multi-file confirmation. It posts one NewDownloadFromPCSEvent per file, as the
 * unconfirmed path does.
 */
class PCSDownloadManager$6 implements PCSMultifileDownloadConfirmDialog$PositiveButtonListener {
	final PCSDownloadManager manager;
	final List downloads;

	PCSDownloadManager$6(PCSDownloadManager manager, List downloads) {
		this.manager = manager;
		this.downloads = downloads;
	}

	@Override
	public void onConfirm() {
		Iterator it = downloads.iterator();

		while(it.hasNext()) {
			PCSDownload d = (PCSDownload)it.next();
			WebviewDownloadProxy.getInstance().enqueueDownload(d.getName(), false, d.getLocalPath(), d.getLocalPath(), null, null, null, d.getSize(), false);
			EventDispatcher.post(new NewDownloadFromPCSEvent());
		}

	}
}
