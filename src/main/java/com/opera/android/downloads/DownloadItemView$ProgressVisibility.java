package com.opera.android.downloads;

/**
 * Chooses how a row shows progress. OFF hides both the bar and the label.
 */
public enum DownloadItemView$ProgressVisibility {
    ON,				// 显示正在下载中的进度
    ON_PAUSED,		// 显示暂停状态的进度
    ON_FAILED, 		// 显示下载失败
    OFF;			// 不显示进度
}
