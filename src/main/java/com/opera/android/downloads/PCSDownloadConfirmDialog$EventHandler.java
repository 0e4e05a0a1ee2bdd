package com.opera.android.downloads;

import com.opera.android.settings.SettingChangedEvent;

/**
 * Relays setting changes to the dialog.
 */
class PCSDownloadConfirmDialog$EventHandler {
    final PCSDownloadConfirmDialog dialog;

    PCSDownloadConfirmDialog$EventHandler(PCSDownloadConfirmDialog dialog) {
        this.dialog=dialog;
    }

    public void onSettingChanged(SettingChangedEvent event) {
        // Only the downloads location key matters; other keys are ignored.
        if (event.key.equals("downloads_location")) {
            this.dialog.updateFolderPath();
        }
    }
}
