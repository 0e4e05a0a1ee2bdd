package com.opera.android.downloads;

/**
 * Receives the confirmed name and whether it differs from the original.
 */
public interface PCSDownloadConfirmDialog$PositiveButtonListener {
    void onConfirm(String name, boolean changed);
}
