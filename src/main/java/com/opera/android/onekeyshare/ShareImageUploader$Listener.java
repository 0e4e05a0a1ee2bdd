package com.opera.android.onekeyshare;

/**
 * Upload results. On success, the entity's image URL points at the uploaded copy.
 */
interface ShareImageUploader$Listener
{

    public abstract void onUploadSuccess(ShareEntity shareentity);
    
    public abstract void onUploadFailed(ShareEntity shareentity);
}
