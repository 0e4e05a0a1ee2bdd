package com.opera.android.onekeyshare;

import android.graphics.Bitmap;

/**
 * Receives the screenshot. The bitmap can be null when capturing fails.
 */
public interface ShareImageUtils$ScreenshotRequester {

    public abstract void onScreenshot(Bitmap bitmap);

}
