/*
 * Produces icon bitmaps at the caller's requested size and fills icon files on disk, trying a
 * favorite's stored thumbnail first and a file named after the normalized URL second. A missing or
 * stale file starts a background download whose result is decoded and handed to
 * IconCache.putBitmap. The current call therefore returns whatever was on disk, or null, and the
 * cache gets the fresh icon later. fetchIconTo copies files instead of decoding them and reports
 * through the download callback.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.opera.android.utilities.BitmapUtils;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.DrarinoUrlUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.File;

/**
 * Finds icons in favorite thumbnails, then in files under the private "drarino_icons" directory,
 * downloading when needed.
 */
public class IconLoader {
    private static IconLoader instance;

    /**
     * Private app directory holding one downloaded icon per normalized URL, which is used as the
     * file name.
     */
    private final File iconDir;

    private IconLoader() {
        iconDir = SystemUtil.getApplicationContext().getDir("drarino_icons", Context.MODE_PRIVATE);
    }

    public Bitmap loadIcon(int width, int height, final String url) {
        return loadIconWithInfo(null, width, height, url);
    }

    /**
     * When hint is given, it replaces the favorite lookup by title. Returns null for an empty URL,
     * or when neither a thumbnail nor an icon file decodes.
     */
    public Bitmap loadIconWithInfo(BaseGridItem hint, int width, int height, String url) {
        if (!TextUtils.isEmpty(url)) {
            String key = DrarinoUrlUtils.getOriginalUrl(url);

            Bitmap bitmap = loadStoredIcon(hint, width, height, key);
            if (bitmap == null) {
                File iconFile = new File(iconDir, key);
                bitmap = decodeScaledBitmap(iconFile, width, height);
                // Missing icons and icons older than 15 days are downloaded again
                if (!iconFile.exists() ||
                        System.currentTimeMillis() - iconFile.lastModified() >= 1296000000L) {
                    // The download asks for the longer side, so 96x64 requests 96, and the result
                    // is scaled back to width x height when decoded. A failed download is ignored
                    // and the file stays as it was.
                    downloadIcon(url, iconFile, width > height ? width : height, new IconDownloader.DownloadCallback() {
                        @Override
                        public void onDownloadFailed(int statusCode) { }

                        @Override
                        public void onDownloadComplete(File dstFile) {
                            IconCache.getInstance().putBitmap(key, decodeScaledBitmap(dstFile, width, height));
                        }
                    });
                }
            }
            return bitmap;
        }
        return null;
    }

    /**
     * Decodes and scales to exactly width x height, recycling the unscaled original when scaling
     * produced a new bitmap. Returns null for a missing or undecodable file.
     */
    private Bitmap decodeScaledBitmap(File iconFile, int width, int height) {
        Bitmap bitmap = null;
        if (iconFile.exists()) {
            bitmap = BitmapUtils.decodeFile(iconFile.getAbsolutePath());
            if (bitmap != null) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
                if (scaled != bitmap) {
                    bitmap.recycle();
                    bitmap = scaled;
                }
            }
        }
        return bitmap;
    }

    public void downloadIcon(String url, File path, int size, final IconDownloader.DownloadCallback callback) {
        // A null destination returns without calling the callback.
        if (path == null) return;

        // Non-positive sizes fall back to the favorites thumbnail size; 2 is the retry count
        // passed to IconDownloader.
        if (size <= 0) size = FavoriteManager.getInstance().getThumbnailSize();
        IconDownloader.download(url, path, size, 2, callback);
    }

    /**
     * Here url is the already normalized key, used as the favorite's title.
     */
    private Bitmap loadStoredIcon(BaseGridItem hint, int width, int height, String url) {
        BaseGridItem item = hint != null ? hint : FavoriteManager.getInstance().findByTitle(url);
        if (item != null) {
            Bitmap bitmap = BitmapUtils.decodeFile(item.getThumbnailUrl());
            if (bitmap != null) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                return scaled;
            }
        }
        return null;
    }

    /**
     * Fills thumbNailTo by copying the favorite thumbnail, or else the downloaded icon file, and
     * downloads only when both copies fail. Redirect-host URLs skip both copies. An empty URL
     * fails at once with status 0.
     */
    public void fetchIconTo(int thumbNailSize, File thumbNailTo, String url,
            IconDownloader.DownloadCallback callback) {
        if (TextUtils.isEmpty(url)) {
            if (callback != null) callback.onDownloadFailed(0);
            return;
        }

        String key = DrarinoUrlUtils.getOriginalUrl(url);
        if (!DrarinoUrlUtils.isRedirectHost(key)) {
            BaseGridItem item = FavoriteManager.getInstance().findByTitle(key);
            if (item != null) {
                String itemIcon = item.getThumbnailUrl();
                if (FileUtils.copy(new File(itemIcon), thumbNailTo)) {
                    if (callback != null) callback.onDownloadComplete(thumbNailTo);
                    return;
                }
            }

            if (FileUtils.copy(new File(iconDir, key), thumbNailTo)) {
                if (callback != null) callback.onDownloadComplete(thumbNailTo);
                return;
            }
        }

        downloadIcon(url, thumbNailTo, thumbNailSize, callback);
    }

    /**
     * Lazily creates the single loader; synchronized so that concurrent first calls create only
     * one instance.
     */
    public static synchronized IconLoader getInstance() {
        if (instance == null) {
            instance = new IconLoader();
        }
        return instance;
    }

    /**
     * Renders a square icon at the launcher's large-icon size with rounded corners. Falls back to
     * IconCache's bitmap when no stored or downloaded icon decodes, and returns null when both are
     * missing or the URL is empty.
     */
    public Bitmap getLauncherIcon(final String url) {
        if (!TextUtils.isEmpty(url)) {
            String title = DrarinoUrlUtils.getOriginalUrl(url);
            Context ctx = SystemUtil.getContext();
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            int w = am.getLauncherLargeIconSize();
            int h = w;
            Bitmap bitmap = loadIcon(w, h, title);
            return IconRenderer.createRoundedIcon(w, h, bitmap == null ? IconCache.getCachedBitmap(url) : bitmap);
        }
        return null;
    }
}
