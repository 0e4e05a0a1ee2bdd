package com.opera.android.video;

/**
 * Receives button clicks and URL changes from VideoUIManager.
 */
interface VideoUIManager$Listener {

    public abstract void onDownloadClicked();

    public abstract void onDownloadClosed();

    public abstract void onPageUrl(String url);

    public abstract void onPlayClicked();

    public abstract void onUrlChanged(String url, boolean activated);
}
