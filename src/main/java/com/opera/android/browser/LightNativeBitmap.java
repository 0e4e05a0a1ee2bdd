/*
 * Wraps a LightBitmap, made from an Android Bitmap, behind the NativeBitmap interface. Width,
 * height and Bitmap.Config are read from the LightBitmap, with its format mapped by
 * toBitmapConfig. Copies go into PooledBitmaps sized and configured to match. getNativeData and
 * writeBitmap release their temporary copies, while getPooledBitmap and getScaledPooledBitmap
 * return theirs to the caller. readBitmap scales straight into a caller bitmap with the same
 * config, using the shared canvas, paint and one-pixel rect.
 */
package com.opera.android.browser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.opera.android.NativeBitmap;
import com.opera.android.NativeData;
import com.opera.android.ScreenshotUtils;
import com.opera.android.light.AndroidBitmapFormat;
import com.opera.android.light.LightBitmap;
import com.opera.android.utilities.PooledBitmap;

import java.io.ByteArrayOutputStream;

public class LightNativeBitmap implements NativeBitmap{

    private final LightBitmap lightBitmap;
    private final Rect pixelRect;
    private final Canvas canvas;
    private final Paint paint;

    public LightNativeBitmap(Bitmap bitmap){

        // A 1×1 rectangle at the origin, used by readBitmap to repaint pixel (0,0).
        pixelRect = new Rect(0, 0, 1, 1);
        canvas = new Canvas();
        paint = new Paint();

        this.lightBitmap = LightBitmap.createFromJavaBitmap(bitmap);
        // Checked only when assertions are enabled; otherwise a null result is kept and fails
        // later on first use.
        assert lightBitmap != null;
    }

    /**
     * Maps each of the four listed formats to the matching Config. Any other format gives null.
     */
    private Bitmap.Config toBitmapConfig(AndroidBitmapFormat androidBitmapFormat) {

        final Bitmap.Config bitmapConfig;
        switch (androidBitmapFormat) {
            case ANDROID_BITMAP_FORMAT_RGBA_8888:
                bitmapConfig = Bitmap.Config.ARGB_8888;
                break;

            case ANDROID_BITMAP_FORMAT_RGB_565:
                bitmapConfig = Bitmap.Config.RGB_565;
                break;

            case ANDROID_BITMAP_FORMAT_RGBA_4444:
                bitmapConfig = Bitmap.Config.ARGB_4444;
                break;

            case ANDROID_BITMAP_FORMAT_A_8:
                bitmapConfig = Bitmap.Config.ALPHA_8;
                break;

            default:
                bitmapConfig = null;
                assert false;
        }
        return bitmapConfig;
    }

    /*
     * Creates a bitmap copy from {@link #lightBitmap}
     */
    private PooledBitmap createPooledCopy() {
        // Returns null when the pool gives no bitmap; otherwise the copy holds the full-size
        // pixels.
        final PooledBitmap copy = PooledBitmap.obtain(getWidth(), getHeight(), getConfig());
        if (copy != null) {
            lightBitmap.copyToJavaBitmap(copy.getBitmap());
        }
        return copy;
    }

    @Override
    public NativeData getNativeData(int compressQuality) {
        final ByteArrayOutputStream compressedBitmap = new ByteArrayOutputStream();
        final PooledBitmap copyBitmap = createPooledCopy();
        final NativeData nativeData;
        if (copyBitmap != null) {
            // Compresses the copy as JPEG at compressQuality. A failed compress or a missing copy
            // gives null.
            if (copyBitmap.getBitmap().compress(Bitmap.CompressFormat.JPEG, compressQuality,
                            compressedBitmap)) {
                nativeData = new LightNativeData(compressedBitmap.toByteArray());
            } else {
                nativeData = null;
            }
            // The temporary copy goes back to the pool once the bytes have been taken or compress
            // has failed.
            copyBitmap.release();
        } else {
            nativeData = null;
        }
        return nativeData;
    }

    @Override
    public PooledBitmap getPooledBitmap() {

        // Nothing here releases the result, so the caller takes over the pooled bitmap.
        PooledBitmap pooledBitmap = PooledBitmap.obtain(getWidth(), getHeight(), getConfig());

        if (pooledBitmap != null) {
            lightBitmap.copyToJavaBitmap(pooledBitmap.getBitmap());
        }
        return pooledBitmap;
    }

    @Override
    public PooledBitmap getScaledPooledBitmap(int width, int height) {
        PooledBitmap pooledBitmap = PooledBitmap.obtain(width, height, getConfig());
        // If scaling fails, the pooled bitmap is released before null is returned, so the caller
        // gets either a filled bitmap or nothing.
        if (pooledBitmap != null && !readBitmap(pooledBitmap.getBitmap())) {
            pooledBitmap.release();
            return null;
        }
        return pooledBitmap;
    }

    @Override
    public boolean readBitmap(Bitmap bitmap) {

        // Fails, leaving the bitmap untouched, when it is null or its config differs from this
        // bitmap's; sizes may differ, because scaleToJavaBitmap scales.
        if (bitmap != null && bitmap.getConfig() == getConfig()) {

            boolean result = lightBitmap.scaleToJavaBitmap(bitmap);
            if (result) {
                canvas.setBitmap(bitmap);
                // After a successful scale, pixel (0,0) is read and a 1×1 rect is drawn back over
                // it in that colour through the shared canvas.
                paint.setColor(bitmap.getPixel(0, 0));
                canvas.drawRect(pixelRect, paint);
            }
            return result;
        }
        return false;
    }

    @Override
    public Bitmap.Config getConfig() {
        return toBitmapConfig(lightBitmap.getFormat());
    }

    @Override
    public boolean writeBitmap(Bitmap bitmap) {
        boolean result = false;
        PooledBitmap copyBitmap = createPooledCopy();
        if (copyBitmap != null) {
            // Draws the full-size copy scaled into the caller's bitmap. The copy is released
            // whatever the result, and a failed pool request returns false.
            result = ScreenshotUtils.drawScaledBitmap(copyBitmap.getBitmap(), bitmap);
            copyBitmap.release();
        }
        return result;
    }


    @Override
    public int getWidth() {
        return lightBitmap.width();
    }

    @Override
    public int getHeight() {
        return lightBitmap.height();
    }

}
