package com.opera.android.marketing;

/**
 * One parsed marketing activity. The limit fields only count when limited is true.
 */
class ExternalMarketing$MarketingInfo {
	String id;
	boolean enabled;

	String title;
	String desc;
	String resourceFileName;

	String okButton;
	String cancelButton;
	String url;

	// 限制下列一系列系统环境
	boolean limited;
	boolean wifiOnly;
	int apiLevel;
	String cpuArch;
}
