/*
 * Lists the five kinds of upgrade session: none, APK only, core only, diff only, or APK plus diff.
 */
package com.opera.android.upgrade_manager;

public enum UpgradeSession$SessionType {
	NONE,
	APK_ONLY,
	CORE_ONLY,
	DIFF_ONLY,
	APK_AND_DIFF,
}
