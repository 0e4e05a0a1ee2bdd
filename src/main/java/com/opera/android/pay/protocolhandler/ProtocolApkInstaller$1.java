package com.opera.android.pay.protocolhandler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ProtocolApkInstaller$1 extends Handler {
	final ProtocolApkInstaller installer;

	ProtocolApkInstaller$1(ProtocolApkInstaller installer, Looper looper) {
		super(looper);
		this.installer = installer;
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			switch (msg.what) {
				// fetch the download URL
				case 20001:
					installer.startFetch();
					break;
				// download the package
				case 20002:
					installer.startDownload();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		} catch (Exception e) {
			// ignored
		}
	}
}
