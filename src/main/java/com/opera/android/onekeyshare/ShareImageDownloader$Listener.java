package com.opera.android.onekeyshare;

/**
 * Results of ShareImageDownloader.start. When ready, the entity carries the local image path.
 */
interface ShareImageDownloader$Listener
{

    public abstract void onShareImageReady(ShareEntity shareentity);

    public abstract void onShareImageFailed(ShareEntity shareentity);
}
