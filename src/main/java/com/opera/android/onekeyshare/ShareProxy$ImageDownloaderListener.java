/*
 * Routes image download results back to its ShareProxy: a ready image goes through dispatchShare
 * again, and a failure shows the error toast.
 */
package com.opera.android.onekeyshare;

class ShareProxy$ImageDownloaderListener
    implements ShareImageDownloader.Listener
{
    final ShareProxy proxy;

    ShareProxy$ImageDownloaderListener(ShareProxy shareproxy)
    {
        proxy = shareproxy;
    }

    @Override
    public void onShareImageFailed(ShareEntity shareentity)
    {
        proxy.showErrorToast(shareentity);
    }

    @Override
    public void onShareImageReady(ShareEntity shareentity)
    {
        proxy.dispatchShare(shareentity);
    }
}
