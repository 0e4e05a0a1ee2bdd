/*
 * Routes image upload results back to its ShareProxy: success calls uploadAndShare again with
 * lazyCreate false, so the send-out toast is not repeated, and failure shows the error toast.
 */
package com.opera.android.onekeyshare;

class ShareProxy$ImageUploaderListener
    implements ShareImageUploader.Listener
{
    final ShareProxy proxy;

    ShareProxy$ImageUploaderListener(ShareProxy shareproxy)
    {
        proxy = shareproxy;
    }

    @Override
    public void onUploadFailed(ShareEntity shareentity)
    {
        proxy.showErrorToast(shareentity);
    }

    @Override
    public void onUploadSuccess(ShareEntity shareentity)
    {
        proxy.uploadAndShare(shareentity, false);
    }
}
