package com.opera.android.pay.protocolhandler;

import android.os.Message;

import com.opera.android.utilities.DrarinoUtils;

import java.io.File;

class ProtocolApkInstaller$3 implements Runnable {
	final ProtocolApkInstaller installer;

	ProtocolApkInstaller$3(ProtocolApkInstaller installer) {
		this.installer = installer;
	}

	@Override
	public void run() {
		// remove old temp file and request new one
		DrarinoUtils.setFilePermission(installer.context.getCacheDir().getAbsolutePath(), "0701");
		File tempFile = new File(installer.apkPath);
		if (tempFile.exists()) {
			tempFile.delete();
		}

		installer.downloadUrl = installer.installContext.getUpdateUrl(installer.installedInfo);
		final Message msg = Message.obtain(installer.handler);
		msg.what = 20002;
		msg.sendToTarget();
	}
}
