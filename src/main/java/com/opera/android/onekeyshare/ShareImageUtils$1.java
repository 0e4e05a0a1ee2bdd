package com.opera.android.onekeyshare;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.opera.android.CachableBitmap;
import com.opera.android.browser.Browser;

/**
 * Paints the rendered page into the UI capture, starting visibleHeight pixels down, below the
 * toolbar.
 */
final class ShareImageUtils$1
    implements Browser.BitmapRequester
{

    final Bitmap bitmap;
    final ShareImageUtils$ScreenshotRequester requester;
    final int visibleHeight;

    @Override
    public void onBitmapReady(CachableBitmap cachablebitmap)
    {
        // With no page bitmap, the capture is recycled and null is delivered.
        if(cachablebitmap == null || cachablebitmap.getPooledBitmap() == null)
        {
            bitmap.recycle();
            requester.onScreenshot(null);
        } else
        {
            Canvas canvas = new Canvas(bitmap);
            // Draws into the capture itself, so the bitmap returned is the same object passed to
            // the constructor.
            canvas.drawBitmap(cachablebitmap.getPooledBitmap().getBitmap(), 0.0F, visibleHeight, null);
            requester.onScreenshot(bitmap);
        }
    }

    ShareImageUtils$1(Bitmap bitmap, ShareImageUtils$ScreenshotRequester screenshotrequester, int visibleHeight)
    {
        this.bitmap = bitmap;
        requester = screenshotrequester;
        this.visibleHeight = visibleHeight;
    }
}
