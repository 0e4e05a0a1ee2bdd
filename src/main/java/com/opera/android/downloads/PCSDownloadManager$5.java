/*
 * Confirm-button listener for a single file download. It hands the file to the download service
 * with the name and flag chosen in the dialog plus the stored local path and size, then posts
 * NewDownloadFromPCSEvent.
 */
package com.opera.android.downloads;

import com.opera.android.EventDispatcher;

import unnamed.DownloadServiceBridge;

class PCSDownloadManager$5 implements PCSDownloadConfirmDialog.PositiveButtonListener {
	final PCSDownloadManager manager;
	final String localPath;
	final long contentLength;

	PCSDownloadManager$5(PCSDownloadManager manager, String localPath, long contentLength) {
		this.manager = manager;
		this.localPath = localPath;
		this.contentLength = contentLength;
	}

	@Override
	public void onConfirm(String filepath, boolean showDialogFlag) {
		DownloadServiceBridge.getInstance().addDownload(filepath, null, showDialogFlag, null, this.localPath, null, null, null, this.contentLength, null, false);
		EventDispatcher.post(new NewDownloadFromPCSEvent());
	}
}
