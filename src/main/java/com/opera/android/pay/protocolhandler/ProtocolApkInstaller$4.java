package com.opera.android.pay.protocolhandler;

import android.content.Context;
import android.content.DialogInterface;

import com.opera.android.EventDispatcher;
import com.opera.android.utilities.DrarinoUtils;

import java.io.File;

class ProtocolApkInstaller$4 implements DialogInterface.OnClickListener {
	ProtocolApkInstaller$4(ProtocolApkInstaller installer, String path, Context context) {
		this.installer = installer;
		apkPath = path;
		this.context = context;
	}

	final ProtocolApkInstaller installer; final String apkPath; final Context context;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		EventDispatcher.register(new ProtocolApkInstaller$EventHandler(installer));
		DrarinoUtils.setFilePermission(apkPath, "0644");
		DrarinoUtils.installApk(context, new File(apkPath));
	}
}
