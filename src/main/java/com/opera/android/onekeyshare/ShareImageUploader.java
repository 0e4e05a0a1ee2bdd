package com.opera.android.onekeyshare;

import android.os.Handler;

/**
 * Uploads the entity's image on a worker thread and reports back through handler.
 */
public class ShareImageUploader {
    /**
     * Message codes sent from the upload thread to handler.
     */
    static final int MSG_UPLOAD_FAILED = 2;
    static final int MSG_UPLOAD_SUCCESS = 1;
    final ShareEntity entity;
    // Delivers the upload result back on the creating thread
    final Handler handler;
    final ShareImageUploader$Listener listener;
    final String token;

    ShareImageUploader(ShareEntity shareentity, String token, ShareImageUploader$Listener listener)
    {
        // A Handler built this way binds to the current thread's Looper, so construction must
        // happen on a Looper thread.
        handler = new ShareImageUploader$1(this);
        entity = shareentity;
        this.token = token;
        this.listener = listener;
    }

    public void start()
    {
        new ShareImageUploader$2(this).start();
    }


}
