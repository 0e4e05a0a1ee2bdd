/*
 * Bitmap helpers for sharing: capturing the browser UI as a screenshot, decoding and scaling
 * images into thumbnails with rounded, bordered corners, and encoding JPEG bytes for upload.
 * requestScreenshot captures the main UI first. When the library manager reports loaded, it paints
 * the current web page over that capture through PageBitmapPainter before handing the result to a
 * ScreenshotRequester. The capture and decode helpers return null on failure instead of throwing.
 */
package com.opera.android.onekeyshare;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.opera.android.OperaMainActivity;
import com.opera.android.CachableBitmap;
import com.opera.android.browser.Browser;
import com.opera.android.library_manager.LibraryManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.PooledBitmap;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

import java.io.ByteArrayOutputStream;

public class ShareImageUtils {
    /**
     * Returns null when scaling throws; if only the rounding throws, the scaled bitmap comes back
     * with square corners.
     */
    public static Bitmap scaleAndRound(Bitmap src, int dstWidth, int dstHeight) {
        Bitmap scaledBitmap = null;
        try {
            scaledBitmap = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, false);
            scaledBitmap = roundCorners(scaledBitmap);
        } catch (Exception e) {
        }
        return scaledBitmap;
    }

    /**
     * 从View中截取一张图片，去掉了View的header
     *
     * @param view  Input view.
     * @param crop  Remove header
     * @return 返回的图片
     */
    public static Bitmap captureView(View view, int crop) {
        try {
            int w = view.getWidth();
            int h = view.getHeight();

            final int bg_id = SettingsManager.getInstance().isNightMode() ? R.color.night_mode_bg : R.color.main_bg;
            final int bg_color = view.getContext().getResources().getColor(bg_id);
            // The height shrinks by crop and the canvas shifts up by crop, so the view's top crop
            // pixels fall outside the bitmap. With h 1000 and crop 100, the result is 900 tall and
            // shows rows 100 to 999.
            Bitmap bmp = Bitmap.createBitmap(w, h - crop, Bitmap.Config.RGB_565);
            // Fills the theme background first, so areas the view leaves transparent show that
            // color.
            bmp.eraseColor(bg_color);

            Canvas canvas = new Canvas(bmp);
            canvas.translate(0, -crop);
            view.draw(canvas);
            return bmp;
        } catch (Exception e) {
        }

        // Reached when creating the bitmap or drawing fails, for example when the view has zero
        // width or crop is not smaller than its height.
        return null;
    }

    /**
     * 根据最大宽高从指定路径中加载图片
     *
     * @param path      图片路径
     * @param maxWidth  最大显示宽度
     * @param maxHeight 最大显示高度
     * @param round     是否要圆角
     * @return 加载到的图片
     */
    public static Bitmap decodeSampledBitmap(String path, int maxWidth, int maxHeight, boolean round) {
        try {
            if (TextUtils.isEmpty(path) || 0 >= maxWidth || 0 >= maxHeight)
                return null;
            final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inJustDecodeBounds = true;
            // Bounds-only pass. For a file that cannot be decoded the sizes are -1, the loop below
            // is skipped, and the final decode returns null.
            BitmapFactory.decodeFile(path, decodeOptions);
            decodeOptions.inSampleSize = 1;
            int decodedWidth = decodeOptions.outWidth;
            int decodedHeight = decodeOptions.outHeight;
            // Raises the sample size one step at a time until the integer-divided size fits.
            // Fitting 1000 by 800 into 300 by 300 tries 2 (500 by 400) and 3 (333 by 266), then
            // stops at 4 (250 by 200).
            while (decodedWidth > maxWidth || decodedHeight > maxHeight) {
                decodeOptions.inSampleSize = decodeOptions.inSampleSize + 1;
                decodedWidth = decodeOptions.outWidth / decodeOptions.inSampleSize;
                decodedHeight = decodeOptions.outHeight / decodeOptions.inSampleSize;
            }

            decodeOptions.inJustDecodeBounds = false;
            // RGB_565 uses two bytes per pixel and has no alpha.
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bmp = BitmapFactory.decodeFile(path, decodeOptions);
            return round ? roundCorners(bmp) : bmp;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取截图
     *
     * @param reqester 返回截图的对象
     */
    public static void requestScreenshot(final ScreenshotRequester reqester) {
        // Needs the main activity to be available; the whole main UI is captured before the page
        // is added.
        final OperaMainActivity activity = SystemUtil.getMainActivity();
        final View iwv = activity.findViewById(R.id.main_ui);
        final Bitmap bmp = captureView(iwv, 0);

        if (LibraryManager.getInstance().isLoaded()) {
            // The action bar's current top margin is the y offset at which the page is painted.
            final int visibleHeight = activity.getOperaActionBar().getCurrentTopMargin();
            // The page content is drawn into the capture below the visible toolbar
            View page = activity.getTabManager().getCurrentTab().getTabController().getCurrentView().getWebView();
            PooledBitmap pageBitmap = PooledBitmap.obtain(page.getWidth(), page.getHeight(), Bitmap.Config.RGB_565);
            // Draws the web view synchronously into a pooled bitmap, which PageBitmapPainter then
            // paints onto the capture, so onScreenshot is called before this method returns.
            page.draw(new Canvas(pageBitmap.getBitmap()));
            new PageBitmapPainter(bmp, reqester, visibleHeight).onBitmapReady(CachableBitmap.wrap(pageBitmap));
        } else {
            // Without the library, the requester gets a capture of the main UI alone.
            reqester.onScreenshot(captureView(activity.findViewById(R.id.main_ui), 0));
        }
    }

    public static byte[] toJpegBytes(Bitmap bitmap) {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Quality 40 of 100 favours small size over detail; this is the encoding the uploader
        // sends.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, os);
        return os.toByteArray();
    }

    /**
     * Returns a new ARGB_4444 bitmap: the source clipped to a rounded rectangle of 5 dp radius,
     * with a 2 dp border in the theme's border color. The source bitmap is not recycled here.
     */
    private static Bitmap roundCorners(Bitmap bitmap) {
        if (null == bitmap)
            return null;
        Bitmap mask;
        Canvas maskCanvas;
        Rect bitRect;
        RectF maskRect;
        Paint bitPaint;
        int frameWidth;

        mask = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
        maskCanvas = new Canvas(mask);
        frameWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, SystemUtil.getContext().getResources().getDisplayMetrics());
        final int radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, SystemUtil.getContext().getResources().getDisplayMetrics());
        bitPaint = new Paint();

        bitRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        maskRect = new RectF(bitRect);
        bitPaint.setAntiAlias(true);
        bitPaint.setColor(Color.WHITE);
        bitPaint.setStyle(Paint.Style.FILL);
        // Clears the mask to fully transparent, so only the rounded rectangle becomes opaque.
        maskCanvas.drawARGB(0, 0, 0, 0);
        maskCanvas.drawRoundRect(maskRect, radius, radius, bitPaint);


        // SRC_IN keeps source pixels only where the mask is already opaque, which cuts the image
        // to the rounded shape.
        bitPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        maskCanvas.drawBitmap(bitmap, bitRect, bitRect, bitPaint);

        final int color_id = SettingsManager.getInstance().isNightMode() ?
                R.color.share_editor_thumbnail_border_night : R.color.share_editor_thumbnail_border_day;
        final int color = SystemUtil.getContext().getResources().getColor(color_id);
        bitPaint.setColor(color);
        // The stroke is centred on the rectangle's edge, so half of its width falls outside the
        // bitmap.
        bitPaint.setStyle(Paint.Style.STROKE);
        bitPaint.setStrokeWidth(frameWidth);
        maskCanvas.drawRoundRect(maskRect, radius, radius, bitPaint);
        return mask;
    }


    /**
     * Paints a page bitmap onto an already captured UI bitmap at a vertical offset and passes the
     * result to the requester.
     */
    static final class PageBitmapPainter
        implements Browser.BitmapRequester
    {

        final Bitmap bitmap;
        final ScreenshotRequester requester;
        final int visibleHeight;

        @Override
        public void onBitmapReady(CachableBitmap cachablebitmap)
        {
            // Without a page bitmap, the capture is recycled and the requester gets null.
            if(cachablebitmap == null || cachablebitmap.getPooledBitmap() == null)
            {
                bitmap.recycle();
                requester.onScreenshot(null);
            } else
            {
                Canvas canvas = new Canvas(bitmap);
                // The page starts visibleHeight pixels down, below the toolbar area of the
                // capture, and the capture is modified in place.
                canvas.drawBitmap(cachablebitmap.getPooledBitmap().getBitmap(), 0.0F, visibleHeight, null);
                requester.onScreenshot(bitmap);
            }
        }

        PageBitmapPainter(Bitmap bitmap, ScreenshotRequester screenshotrequester, int visibleHeight)
        {
            this.bitmap = bitmap;
            requester = screenshotrequester;
            this.visibleHeight = visibleHeight;
        }
    }

    /**
     * Callback that receives the finished screenshot, or null when the page bitmap was missing.
     */
    public interface ScreenshotRequester {

        public abstract void onScreenshot(Bitmap bitmap);

    }
}
