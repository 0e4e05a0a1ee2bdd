package com.opera.android.pay.protocolhandler;

import android.app.Dialog;
import android.content.DialogInterface;

class ProtocolApkInstaller$5 implements DialogInterface.OnClickListener {
	final ProtocolApkInstaller installer;

	ProtocolApkInstaller$5(ProtocolApkInstaller installer) {
		this.installer = installer;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog instanceof Dialog && ((Dialog) dialog).isShowing()) {
			installer.cancel();
		}
	}
}
