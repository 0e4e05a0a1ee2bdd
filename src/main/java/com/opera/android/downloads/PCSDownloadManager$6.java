/*
 * Confirm-button listener for a multi-file download. For each PCSDownload in the list it adds a
 * download to the download service with the file's name, local path and size, and posts one
 * NewDownloadFromPCSEvent per file.
 */
package com.opera.android.downloads;

import com.opera.android.EventDispatcher;

import java.util.Iterator;
import java.util.List;

import unnamed.DownloadServiceBridge;

class PCSDownloadManager$6 implements PCSMultifileDownloadConfirmDialog.PositiveButtonListener {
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
			DownloadServiceBridge.getInstance().addDownload(d.getName(), null, false, null, d.getLocalPath(), null, null, null, d.getSize(), null, false);
			EventDispatcher.post(new NewDownloadFromPCSEvent());
		}

	}
}
