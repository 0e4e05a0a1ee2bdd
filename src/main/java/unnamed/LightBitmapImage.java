/*
 * Holds a decoded image as a LightBitmap and serves it to callers as pooled Java bitmaps:
 * full-size snapshots, scaled copies or JPEG bytes. Each result comes from a PooledBitmap obtained
 * at the needed size and config, then filled by copying or scaling the LightBitmap. When the
 * LightBitmap could not be created, every method falls back: sizes are -1, the config is
 * ARGB_8888, and bitmap results are null or false.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.opera.android.light.AndroidBitmapFormat;
import com.opera.android.light.LightBitmap;
import com.opera.android.utilities.Check;
import com.opera.android.utilities.PooledBitmap;

import java.io.ByteArrayOutputStream;

// A CacheEntry that holds the pixel data in a LightBitmap.
public class LightBitmapImage implements CacheEntry {
    private final LightBitmap bitmap;
    public LightBitmapImage(Bitmap source) {
        this.bitmap = LightBitmap.createFromJavaBitmap(source);
        // bitmap may be null if the LightBitmap could not be created.
    }

    /**
     * Returns null when there is no LightBitmap or the pool gives no bitmap; compressToJpeg
     * releases the one it gets.
     */
    private PooledBitmap snapshot() {
        if( bitmap != null ) {
            PooledBitmap bm = PooledBitmap.obtain( getWidth(), getHeight(), getConfig() );
            if( bm != null )
                bitmap.copyToJavaBitmap( bm.getBitmap());
            return bm;
        }else
            return null;
    }


    //======================= CacheEntry ==============================

    @Override
    public PooledBitmap getSnapshot() {
        if( bitmap != null ) {
            PooledBitmap bm = PooledBitmap.obtain( getWidth(), getHeight(), getConfig() );
            if( bm != null )
                bitmap.copyToJavaBitmap( bm.getBitmap());
            return bm;
        }else
            return null;
    }

    @Override
    public android.graphics.Bitmap.Config getConfig() {
        // Callers match against this config; copyToBitmap refuses any destination whose config
        // differs.
        return bitmap == null ? android.graphics.Bitmap.Config.ARGB_8888 : toBitmapConfig(bitmap.getFormat());
    }

    @Override
    public int getWidth() {
        return bitmap == null ? -1 : bitmap.width();
    }

    @Override
    public int getHeight() {
        return bitmap == null ? -1 : bitmap.height();
    }

    @Override
    public DecodedBuffer compressToJpeg(final int quality) {
        final ByteArrayOutputStream base = new ByteArrayOutputStream();
        // Compression needs a Java Bitmap, so the pixels are copied into a pooled one first. It is
        // released after compressing, whether or not compression succeeded.
        final PooledBitmap bm = snapshot();
        if( bm == null )
            return null;
        final boolean success = bm.getBitmap().compress( Bitmap.CompressFormat.JPEG, quality, base);
        bm.release();
        return success ? new LightDataBlob(base.toByteArray()) : null;
    }

    @Override
    public boolean copyToBitmap(android.graphics.Bitmap dstBitmap) {
        // The destination must already have the same config. Its size may differ, since the pixels
        // are scaled to fit it.
        if( bitmap == null || dstBitmap == null || dstBitmap.getConfig() != getConfig() )
            return false;
        final boolean ok = bitmap.scaleToJavaBitmap(dstBitmap);
        if( ok ) {
            // After a successful scale, the 1x1 rect at the origin is painted with the color read
            // from pixel (0,0) of the destination.
            canvas.setBitmap(dstBitmap);
            paint.setColor(dstBitmap.getPixel(0,0));
            canvas.drawRect(bounds, paint);
        }

        return ok;
    }

    @Override
    public PooledBitmap createScaled( int width, int height ) {
        if( bitmap == null )
            return null;
        // The pooled bitmap gets this image's config, so the config check in copyToBitmap passes.
        // If the copy fails, the bitmap goes back to the pool instead of being returned.
        final PooledBitmap bm = PooledBitmap.obtain( width, height, getConfig() );
        if( bm == null )
            return null;
        if( !copyToBitmap( bm.getBitmap())) {
            bm.release();
            return null;
        }
        return bm;
    }

    /**
     * bounds, canvas and paint are created once per image and reused by every copyToBitmap call.
     */
    private final Rect bounds = new Rect(0, 0, 1, 1);

    private final Canvas canvas = new Canvas();

    private final Paint paint = new Paint();

    /**
     * RGBA_8888 maps to ARGB_8888. An unlisted format reaches Check.fail and yields null.
     */
    private android.graphics.Bitmap.Config toBitmapConfig( final AndroidBitmapFormat format) {
        android.graphics.Bitmap.Config result = null;
        switch( format ) {
            case ANDROID_BITMAP_FORMAT_RGBA_8888   : result = android.graphics.Bitmap.Config.ARGB_8888; break;
            case ANDROID_BITMAP_FORMAT_RGB_565     : result = android.graphics.Bitmap.Config.RGB_565; break;
            case ANDROID_BITMAP_FORMAT_RGBA_4444   : result = android.graphics.Bitmap.Config.ARGB_4444; break;
            case ANDROID_BITMAP_FORMAT_A_8         : result = android.graphics.Bitmap.Config.ALPHA_8; break;
            default:
                Check.fail();
        }
        return result;
    }

}
