package com.opera.android.pay.protocolhandler;

import com.opera.android.BrowserResumeEvent;
import com.opera.android.EventDispatcher;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.File;

class ProtocolApkInstaller$EventHandler {
	final ProtocolApkInstaller installer;

	ProtocolApkInstaller$EventHandler(ProtocolApkInstaller installer) {
		this.installer = installer;
	}

	public void onResume(BrowserResumeEvent e) {
		EventDispatcher.unregister(this);
		if (null != installer.listener) {
			if (DrarinoUtils.isPackageInstalled(SystemUtil.getContext(), installer.installContext.getPackageName())) {
				installer.listener.onInstallFinished(true);
			} else {
				installer.listener.onInstallFinished(false);
			}
			installer.listener = null;
			File tempFile = new File(installer.apkPath);
			if (tempFile.exists()) {
				tempFile.delete();
			}
		}
	}
}
