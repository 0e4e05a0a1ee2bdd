/*
 * Describes an app package to install: dialog texts for the user, plus the package name,
 * update-URL lookup and device type for the network side.
 */
package com.opera.android.pay.protocolhandler;

import android.content.pm.PackageInfo;

public interface InstallContext {
	//ui
	public String getInstallConfirmTitle();
	public String getInstallConfirmContent();
	public String getDownloadingTip();
	
	//net
	public String getPackageName();
	public String getUpdateUrl(PackageInfo currentPackageInfo);
	public int getDeviceType();
}
