/*
 * Persists small page favicons as PNG files in a private "webpage_favicons" directory, naming each
 * file by the record name RecordFacade returns for the URL. loadFavicon decodes an existing file.
 * saveFavicon writes one unless the name is unmapped, IconCache already has a bitmap under that
 * name, the bitmap is larger than 10240 bytes, or the file is less than a week old.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.opera.android.utilities.BitmapUtils;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class WebpageFaviconStore {

    private static WebpageFaviconStore instance = new WebpageFaviconStore();

    private final File directory;

    private WebpageFaviconStore() {
        directory = SystemUtil.getApplicationContext().getDir("webpage_favicons", Context.MODE_PRIVATE);
    }

    public static WebpageFaviconStore getInstance() {
        return instance;
    }

    public Bitmap loadFavicon(String url) {
        url = toFileName(url);
        if (url != null) {
            File file = new File(directory, url);
            String path = file.getAbsolutePath();
            // Only a kept file is decoded (the host's decoder leaves an empty file for a missing
            // one, which saveFavicon would then keep as a fresh icon for a week).
            return file.exists() ? BitmapUtils.decodeFile(path) : null;
        }
        return null;
    }

    public void saveFavicon(String url, Bitmap bitmap) {
        url = toFileName(url);
        if (url != null &&
                !IconCache.hasCachedBitmap(url) &&
                bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            // This is the byte count of the in-memory bitmap, not of the PNG. A 48x48 ARGB_8888
            // bitmap is 9216 bytes and is saved; a 64x64 one is 16384 bytes and is skipped.
            int byteCount = BitmapUtils.getByteCount(bitmap);
            if (byteCount > 10240) return;
            File file = new File(directory, url);
            // Files younger than 7 days are kept
            if (file.exists() &&
                    System.currentTimeMillis() - file.lastModified() < 604800000L) return;
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                // PNG is lossless, so the quality argument 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (FileNotFoundException e) {
                return;
            } finally {
                IOUtils.closeQuietly(fos);
            }
        }
    }

    /**
     * Empty or null URLs map to null; otherwise the file name is whatever RecordFacade returns for
     * the URL.
     */
    private String toFileName(String url) {
        if (TextUtils.isEmpty(url)) return null;
        return RecordFacade.getInstance().getByName(url);
    }
}
