package com.opera.android.pay.protocolhandler;

import android.content.DialogInterface;

class ProtocolApkInstaller$2 implements DialogInterface.OnCancelListener {
	final ProtocolApkInstaller installer;

	ProtocolApkInstaller$2(ProtocolApkInstaller installer) {
		this.installer = installer;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		installer.cancel();
	}
}
