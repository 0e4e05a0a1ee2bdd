/*
 * Converts between bitmaps and files, Base64 strings, drawables and JPEG-recompressed copies,
 * renders views into pooled bitmaps handed to a tab callback, and picks a dominant color from
 * sampled pixels. The raw format written by saveRawBitmap is read back by loadRawBitmap; both rely
 * on getByteCount and on the two mappings between Bitmap.Config and AndroidBitmapFormat, and
 * loading may reuse a pixel buffer cached for the UI thread. The capture methods share one
 * sequence: size the target from the view, scale and shift the canvas, draw, pass the wrapped
 * bitmap to the callback, then release it.
 */
package com.opera.android.utilities;

import com.opera.android.CachableBitmap;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.View;

import com.opera.android.R;
import com.opera.android.browser.Browser;
import com.opera.android.light.AndroidBitmapFormat;
import com.opera.android.settings.SettingsManager;
import com.opera.base.ThreadUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import unnamed.BrowserController;

public class BitmapUtils {
    private static final int[] sampleSizes = {0, 0};
    /**
     * Weakly held so the garbage collector can drop the buffer between loads; obtainBuffer reads
     * and replaces it only on the UI thread.
     */
    private static WeakReference<byte[]> cachedPixels;

    /**
     * Returns null instead of propagating when decoding runs out of memory; BitmapFactory also
     * gives null for a missing or undecodable file.
     */
    public static Bitmap decodeFile(String path) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
        }
        return bitmap;
    }

    /**
     * Same as decodeFile but decodes with the caller's options; an out-of-memory decode also
     * yields null.
     */
    public static Bitmap decodeFileWithOptions(String path, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
        }
        return bitmap;
    }

    /**
     * Computes the pixel buffer size from the config's bytes per pixel, for example 100 x 50 in
     * ARGB_8888 gives 100 * 50 * 4 = 20000. A null config or one without a case falls back to one
     * byte per pixel. saveRawBitmap uses this size for the pixel block it writes.
     */
    public static int getByteCount(Bitmap bitmap) {
        Bitmap.Config config = bitmap.getConfig();
        if (config != null) {
            switch (config) {
                case RGB_565:
                case ARGB_4444:
                    return bitmap.getWidth() * bitmap.getHeight() * 2;
                case ARGB_8888:
                    return bitmap.getWidth() * bitmap.getHeight() * 4;
                case ALPHA_8:
                    return bitmap.getWidth() * bitmap.getHeight();
                default:
                    break;
            }
        }
        return bitmap.getWidth() * bitmap.getHeight();
    }

    /**
     * Maps a stored format code to a config; any format without a case gives null, which
     * loadRawBitmap reports as a damaged file.
     */
    public static Bitmap.Config toBitmapConfig(AndroidBitmapFormat androidBitmapFormat) {
        switch (androidBitmapFormat) {
            case ANDROID_BITMAP_FORMAT_RGBA_8888:
                return Bitmap.Config.ARGB_8888;
            case ANDROID_BITMAP_FORMAT_RGB_565:
                return Bitmap.Config.RGB_565;
            case ANDROID_BITMAP_FORMAT_RGBA_4444:
                return Bitmap.Config.ARGB_4444;
            case ANDROID_BITMAP_FORMAT_A_8:
                return Bitmap.Config.ALPHA_8;
            default:
                return null;
        }
    }

    /**
     * Inverse of toBitmapConfig for the four configs the raw format supports; any other config
     * fails the Check and returns null, so only these four can be written by saveRawBitmap.
     */
    public static AndroidBitmapFormat toBitmapFormat(Bitmap.Config config) {
        switch (config) {
            case ALPHA_8:
                return AndroidBitmapFormat.ANDROID_BITMAP_FORMAT_A_8;
            case ARGB_8888:
                return AndroidBitmapFormat.ANDROID_BITMAP_FORMAT_RGBA_8888;
            case RGB_565:
                return AndroidBitmapFormat.ANDROID_BITMAP_FORMAT_RGB_565;
            case ARGB_4444:
                return AndroidBitmapFormat.ANDROID_BITMAP_FORMAT_RGBA_4444;
            default:
                Check.fail();
                return null;
        }
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        // An opacity of -1 is PixelFormat.OPAQUE, so opaque drawables get the two-byte RGB_565
        // config and all others keep alpha in ARGB_8888. A drawable without an intrinsic size
        // reports -1 for it, which createBitmap rejects.
        Bitmap createBitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, drawable.getOpacity() != -1 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(createBitmap);
        // Bounds must match the bitmap size, otherwise the drawable draws at whatever bounds it
        // already had.
        drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
        drawable.draw(canvas);
        return createBitmap;
    }

    /**
     * Round-trips the bitmap through JPEG in memory so the returned copy carries the compression
     * loss at the given quality (0 to 100); the result is null when compression fails or the bytes
     * cannot be decoded, and the input bitmap is left unchanged.
     */
    public static Bitmap compressToJpeg(Bitmap bitmap, int quality) {
        Bitmap bitmap2 = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream)) {
            byte[] toByteArray = byteArrayOutputStream.toByteArray();
            bitmap2 = BitmapFactory.decodeByteArray(toByteArray, 0, toByteArray.length);
        }
        return bitmap2;
    }

    public static Bitmap decodeBase64(String base64) {
        // Flag 0 is Base64.DEFAULT; malformed input makes decode throw IllegalArgumentException,
        // while valid Base64 that is not an image makes decodeByteArray return null.
        byte[] decode = Base64.decode(base64, 0);
        return BitmapFactory.decodeByteArray(decode, 0, decode.length);
    }

    public static void captureView(View view, BrowserController.TabCallback tabCallback, int topOffset) {
        // Full-size, full-color capture: scale 1 and ARGB_8888.
        captureViewScaled(view, tabCallback, topOffset, 1.0f, Bitmap.Config.ARGB_8888);
    }

    /**
     * captureView for a page's bitmap requester.
     */
    public static void renderViewBitmap(View view, final Browser.BitmapRequester requester, int topOffset) {
        // Adapts the tab callback to the requester, forwarding whatever captureView delivers,
        // including null on failure.
        captureView(view, new BrowserController.TabCallback() {
            @Override
            public void accept(CachableBitmap cacheResult) {
                requester.onBitmapReady(cacheResult);
            }
        }, topOffset);
    }

    public static void captureViewWithResource(View view, BrowserController.TabCallback tabCallback, int topOffset, float scale, Bitmap.Config config, int resId) {
        PooledBitmap pooledBitmap = null;
        CachableBitmap cacheResult = null;
        try {
            try {
                // The strip above topOffset is cut off and the rest is scaled, for example a 1080
                // x 1920 view with topOffset 120 and scale 0.5 gives a 540 x 900 bitmap.
                int width = (int) (view.getWidth() * scale);
                int height = (int) ((view.getHeight() - topOffset) * scale);
                int colorRes = SettingsManager.getInstance().isNightMode() ? R.color.night_mode_bg : R.color.main_bg;
                // The pooled bitmap is requested with the night-mode or normal background color,
                // chosen from the current setting.
                pooledBitmap = PooledBitmap.obtain(width, height, config, SystemUtil.getContext().getResources().getColor(colorRes));
                Canvas canvas = new Canvas(pooledBitmap.getBitmap());
                // Scaling before translating lets all drawing use unscaled view coordinates; the
                // translation moves content up by topOffset so the cut-off strip falls outside the
                // bitmap.
                canvas.scale(scale, scale);
                canvas.translate(0.0f, (float) (-topOffset));
                Bitmap decodeResource = BitmapFactory.decodeResource(view.getContext().getResources(), resId);
                // The resource is centred horizontally using the view width in view coordinates
                // and placed at y 0, so after the translation its top topOffset pixels lie above
                // the bitmap. A resource that fails to decode gives null here and lands in the
                // catch.
                canvas.drawBitmap(decodeResource, (float) ((view.getWidth() - decodeResource.getWidth()) / 2), 0.0f, new Paint());
                cacheResult = CachableBitmap.wrap(pooledBitmap);
                tabCallback.accept(cacheResult);
            } catch (NullPointerException | IllegalArgumentException | OutOfMemoryError e) {
                tabCallback.accept(null);
            }
        } finally {
            // This method's references are released once accept has returned, whether capture
            // succeeded or not: the wrapper first, then the pooled bitmap.
            if (cacheResult != null) {
                cacheResult.release();
            }
            if (pooledBitmap != null) {
                pooledBitmap.release();
            }
        }
    }

    public static void captureViewScaled(View view, BrowserController.TabCallback tabCallback, int topOffset, float scale, Bitmap.Config config) {
        PooledBitmap pooledBitmap = null;
        CachableBitmap cacheResult = null;
        try {
            try {
                // Same sizing and canvas setup as captureViewWithResource, but the view draws
                // itself, so whatever it paints above topOffset falls outside the bitmap.
                int width = (int) (view.getWidth() * scale);
                int height = (int) ((view.getHeight() - topOffset) * scale);
                int colorRes = SettingsManager.getInstance().isNightMode() ? R.color.night_mode_bg : R.color.main_bg;
                pooledBitmap = PooledBitmap.obtain(width, height, config, SystemUtil.getContext().getResources().getColor(colorRes));
                Canvas canvas = new Canvas(pooledBitmap.getBitmap());
                canvas.scale(scale, scale);
                canvas.translate(0.0f, (float) (-topOffset));
                view.draw(canvas);
                cacheResult = CachableBitmap.wrap(pooledBitmap);
                tabCallback.accept(cacheResult);
            } catch (NullPointerException | IllegalArgumentException | OutOfMemoryError e) {
                tabCallback.accept(null);
            }
        } finally {
            if (cacheResult != null) {
                cacheResult.release();
            }
            if (pooledBitmap != null) {
                pooledBitmap.release();
            }
        }
    }

    // Raw format: magic number, width, height, pixel format, then the raw pixel data.
    public static void saveRawBitmap(Bitmap bitmap, String path) throws IOException {
        DataOutputStream dataOutputStream = null;
        try {
            File file = new File(path);
            // Missing parent directories are created before the file is opened.
            FileUtils.ensureDirectory(file.getParentFile());
            dataOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            // Pixels are copied in the bitmap's own layout into a buffer sized by getByteCount and
            // written after the header.
            byte[] pixels = new byte[getByteCount(bitmap)];
            bitmap.copyPixelsToBuffer(ByteBuffer.wrap(pixels));
            // The header is four ints, 16 bytes: a fixed magic value, width, height and the format
            // code; loadRawBitmap checks the magic value and subtracts these 16 bytes from the
            // file length to size the pixel block.
            dataOutputStream.writeInt(1009276820);
            dataOutputStream.writeInt(bitmap.getWidth());
            dataOutputStream.writeInt(bitmap.getHeight());
            dataOutputStream.writeInt(toBitmapFormat(bitmap.getConfig()).swigValue());
            dataOutputStream.write(pixels);
        } finally {
            // Closing the buffered stream also flushes the remaining bytes to the file.
            IOUtils.closeQuietly(dataOutputStream);
        }
    }

    public static void savePng(Bitmap bitmap, String path) throws FileNotFoundException {
        FileOutputStream fileOutputStream = null;
        File file = new File(path);
        // Parent directories are created before the stream opens; a path that still cannot be
        // opened throws FileNotFoundException.
        FileUtils.ensureDirectory(file.getParentFile());
        try {
            fileOutputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        } finally {
            IOUtils.closeQuietly(fileOutputStream);
        }
    }

    // Reuses a cached buffer on the UI thread only, since the cache is not synchronized.
    private static byte[] obtainBuffer(int size) {
        if (ThreadUtils.isUiThread()) {
            WeakReference<byte[]> reference = cachedPixels;
            if (reference != null) {
                byte[] cached = reference.get();
                // A cached buffer is reused only when it is at least as large as requested, so the
                // returned array may be longer than size. The next UI-thread call may hand out the
                // same array, so its contents are valid only until then.
                if (cached != null && cached.length >= size) {
                    return cached;
                }
            }
            byte[] buffer = new byte[size];
            cachedPixels = new WeakReference<>(buffer);
            return buffer;
        }
        // Other threads get a fresh array and never touch cachedPixels.
        return new byte[size];
    }

    public static Bitmap loadRawBitmap(String path) throws IOException {
        DataInputStream dataInputStream = null;
        try {
            File file = new File(path);
            // A 16-byte stream buffer is enough for the header; the pixel block is read with a
            // single readFully call.
            dataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 16));
            // Each malformed-header case is reported as the same IOException.
            if (dataInputStream.readInt() != 1009276820) {
                throw new IOException("Damaged raw bitmap file");
            }
            int width = dataInputStream.readInt();
            int height = dataInputStream.readInt();
            Bitmap.Config config;
            try {
                // swigToEnum throws IllegalArgumentException for an unknown code, and a known
                // format without a config mapping gives null; both count as damage.
                config = toBitmapConfig(AndroidBitmapFormat.swigToEnum(dataInputStream.readInt()));
            } catch (IllegalArgumentException e) {
                throw new IOException("Damaged raw bitmap file");
            }
            if (config == null) {
                throw new IOException("Damaged raw bitmap file");
            }
            // Pixel length comes from the file size minus the 16-byte header, not from width and
            // height, for example a 10 x 10 ARGB_8888 file of 416 bytes gives 400. A file cut
            // short makes readFully throw EOFException.
            int length = ((int) file.length()) - 16;
            byte[] buffer = obtainBuffer(length);
            dataInputStream.readFully(buffer, 0, length);
            Bitmap createBitmap = Bitmap.createBitmap(width, height, config);
            // Only the bytes the new bitmap needs are copied from the start of the buffer, so a
            // longer reused buffer still works.
            createBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(buffer));
            return createBitmap;
        } catch (NegativeArraySizeException e) {
            throw new IOException("Damaged raw bitmap file");
        } finally {
            IOUtils.closeQuietly(dataInputStream);
        }
    }

    // Returns the most frequent mostly opaque color in the sampled area, or black if none is found.
    public static int findDominantColor(Bitmap bitmap, Rect rect, int stepX, int stepY, boolean skipIgnorable) {
        int left = rect.left;
        int right = rect.right;
        int top = rect.top;
        int bottom = rect.bottom;
        Map<Integer, Integer> hashMap = new HashMap<>();
        int maxCount = 0;
        // -16777216 is opaque black, 0xFF000000, returned when no sampled pixel qualifies.
        int dominantColor = -16777216;
        // Samples every stepX-th column and stepY-th row starting at the rect's top-left corner,
        // with right and bottom excluded, for example left 0, right 5, stepX 2 samples columns 0,
        // 2 and 4. Steps must be positive or the loops never end.
        while (left < right) {
            int y = top;
            while (y < bottom) {
                int pixel = bitmap.getPixel(left, y);
                // Only pixels with alpha of at least 204 of 255, about 80 percent, are counted;
                // with skipIgnorable, colors ColorUtils treats as light are skipped too.
                if (Color.alpha(pixel) >= 204 && (!skipIgnorable || !ColorUtils.isLightColor(pixel))) {
                    int intValue;
                    if (hashMap.get(pixel) != null) {
                        intValue = hashMap.get(pixel);
                    } else {
                        intValue = 0;
                    }
                    hashMap.put(pixel, intValue + 1);
                }
                y += stepY;
            }
            left += stepX;
        }
        // The strictly-greater test keeps the first color to reach the top count, and HashMap
        // iteration order decides which tied color that is.
        for (Map.Entry<Integer, Integer> entry : hashMap.entrySet()) {
            if (entry.getValue() > maxCount) {
                maxCount = entry.getValue();
                dominantColor = entry.getKey();
            }
        }
        return dominantColor;
    }

    public static int findDominantColorInRect(Bitmap bitmap, Rect rect, boolean skipIgnorable) {
        // Steps of 1 sample every pixel in the rect.
        return findDominantColor(bitmap, rect, 1, 1, skipIgnorable);
    }

    public static int findDominantColorOfBitmap(Bitmap bitmap, boolean skipIgnorable) {
        // Covers the whole bitmap pixel by pixel, so the cost is one getPixel call per pixel.
        return findDominantColorInRect(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), skipIgnorable);
    }
}
