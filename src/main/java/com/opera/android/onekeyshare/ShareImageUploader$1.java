package com.opera.android.onekeyshare;

import android.os.Handler;
import android.os.Message;

/**
 * Runs on the thread that built the uploader, so listener callbacks never run on the upload
 * thread.
 */
class ShareImageUploader$1 extends Handler
{

    final ShareImageUploader uploader;

    @Override
    public void handleMessage(Message message)
    {
        switch(message.what)
        {
        // Other message codes are ignored.
        default:
            break;

        case ShareImageUploader.MSG_UPLOAD_SUCCESS:
            uploader.listener.onUploadSuccess(uploader.entity);
            break;

        case ShareImageUploader.MSG_UPLOAD_FAILED:
            uploader.listener.onUploadFailed(uploader.entity);
            break;
        }
    }

    ShareImageUploader$1(ShareImageUploader shareimageuploader)
    {
        uploader = shareimageuploader;
    }
}
