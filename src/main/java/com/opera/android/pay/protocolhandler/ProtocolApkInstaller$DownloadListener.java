package com.opera.android.pay.protocolhandler;

import com.opera.android.utilities.DownloadSession;
import com.opera.android.utilities.HttpDownload;

class ProtocolApkInstaller$DownloadListener implements DownloadSession.Listener {
	final ProtocolApkInstaller installer;

	ProtocolApkInstaller$DownloadListener(ProtocolApkInstaller installer) {
		this.installer = installer;
	}

	@Override
	public void onFatalError() {
		onStatusChanged(HttpDownload.Status.FAILED, null);
	}

	@Override
	public void onProgress(int arg0, long arg1, long arg2) {
	}

	@Override
	public void onStatusChanged(HttpDownload.Status arg0, Exception arg1) {
		if (arg0 == HttpDownload.Status.FAILED
				|| arg0 == HttpDownload.Status.COMPLETED) {
			installer.onDownloadFinished();
		}
	}
}
