/*
 * Bitmap helpers: drawScaled fills a destination bitmap by stretching a top-left source region
 * whose aspect ratio matches the destination. createBackground makes a pooled bitmap filled with
 * the current theme background color.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.PooledBitmap;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

public class BitmapUtils {

    /**
     * Always returns true. The crop keeps the source's top-left corner, so the right or bottom
     * part of the source is cut when aspect ratios differ.
     */
    public static boolean drawScaled(Bitmap src, Bitmap dst) {
        int sw = src.getWidth();
        int sh = src.getHeight();

        int dw = dst.getWidth();
        int dh = dst.getHeight();

        Canvas canvas = new Canvas();
        Paint paint = new Paint();
        Rect dstRect = new Rect(0, 0, dw, dh);

        canvas.setBitmap(dst);

        if (sw == dw && sh == dh) {
            canvas.drawBitmap(src, null, dstRect, paint);
            return true;
        }

        boolean wsw = sw > sh;
        boolean wdw = dw > dh;

        // Filtering, dithering and anti-aliasing are off only for the scaled paths; the equal-size
        // draw above uses a default Paint.
        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setFilterBitmap(false);
        // Cross products compare aspect ratios without division: sw/sh equals dw/dh exactly when
        // sw*dh equals sh*dw.
        int sa = sw * dh;
        int sb = sh * dw;

        if (sa == sb && wsw == wdw) {
            // source, destination, keep orientation, same proportion
            canvas.drawBitmap(src, null, dstRect, paint);
            return true;
        }

        if (wdw) {
            // destination is landscape, we prefer full width scaling
            // so we cut vertical chunk from source bitmap
            int sch = sa / dw;
            if (sch <= sh) {
                Rect srcRect = new Rect(0, 0, sw, sch);
                canvas.drawBitmap(src, srcRect, dstRect, paint);
            }
            else {
                // The source is too short for full width, so keep full height and take width
                // sh*dw/dh.
                int scw = sb / dh;
                Rect srcRect = new Rect(0, 0, scw, sh);
                canvas.drawBitmap(src, srcRect, dstRect, paint);
            }
        }
        else {
            // destination is portrait/square, we prefer full height scaling
            int scw = sb / dh;
            // scw is the source width matching the destination ratio at full height; if it exceeds
            // sw, fall back to full width and a shorter height.
            if (scw <= sw) {
                Rect srcRect = new Rect(0, 0, scw, sh);
                canvas.drawBitmap(src, srcRect, dstRect, paint);
            }
            else {
                int sch = sa / dw;
                Rect srcRect = new Rect(0, 0, sw, sch);
                canvas.drawBitmap(src, srcRect, dstRect, paint);
            }
        }
        return true;
    }

    /**
     * The color follows night mode at call time; RGB_565 means the bitmap has no alpha channel.
     */
    public static PooledBitmap createBackground(int width, int height) {
        boolean nightMode = SettingsManager.getInstance().isNightMode();
        int bgcolor = nightMode ? R.color.night_mode_bg : R.color.main_bg;
        Resources res = SystemUtil.getAppContext().getResources();
        return PooledBitmap.create(width, height, Bitmap.Config.RGB_565,
                res.getColor(bgcolor));
    }
}
