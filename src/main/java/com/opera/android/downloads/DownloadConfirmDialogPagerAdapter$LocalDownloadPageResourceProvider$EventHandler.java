package com.opera.android.downloads;

import com.opera.android.settings.SettingChangedEvent;

class DownloadConfirmDialogPagerAdapter$LocalDownloadPageResourceProvider$EventHandler {
    final DownloadConfirmDialogPagerAdapter$LocalDownloadPageResourceProvider provider;

    DownloadConfirmDialogPagerAdapter$LocalDownloadPageResourceProvider$EventHandler(DownloadConfirmDialogPagerAdapter$LocalDownloadPageResourceProvider localDownloadPageResourceProvider) {
        this.provider = localDownloadPageResourceProvider;
    }

    /**
     * Only a change to the downloads_location setting matters here; it refreshes the folder path
     * shown by the local page.
     */
    public void onSettingChanged(SettingChangedEvent note) {
        if(note.key.equals("downloads_location")) {
            this.provider.refreshFolderPath();
        }

    }
}
