package com.opera.android.pay.protocolhandler;

import android.content.DialogInterface;

class ProtocolApkInstaller$6 implements DialogInterface.OnCancelListener {
	final ProtocolApkInstaller installer;

	ProtocolApkInstaller$6(ProtocolApkInstaller installer) {
		this.installer = installer;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		installer.cancel();
	}
}
