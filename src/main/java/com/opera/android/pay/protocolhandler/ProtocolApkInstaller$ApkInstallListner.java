package com.opera.android.pay.protocolhandler;

public interface ProtocolApkInstaller$ApkInstallListner {
	/**
	 * result is true mean apk installed, false means canceled or faild
	 */
	void onInstallFinished(boolean result);
}
