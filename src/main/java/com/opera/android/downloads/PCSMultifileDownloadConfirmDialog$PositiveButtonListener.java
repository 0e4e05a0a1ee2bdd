package com.opera.android.downloads;

/**
 * Called when the user confirms the multi-file download.
 */
public interface PCSMultifileDownloadConfirmDialog$PositiveButtonListener {
    void onConfirm();
}
