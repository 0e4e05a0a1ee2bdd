package com.opera.android.utilities;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Supplies thumbnails, decodes them and caches them.
 */
public class ThumbnailProvider {

    /**
     * Cache key of a thumbnail. Its fields are the parameters affecting a thumbnail image.
     */
    public static class ThumbnailKey implements GenericGraphicsCache.CacheKey {
        /**
         * lastModified is taken when the key is built, so a change to the file afterwards gives a
         * different key and cache name.
         */
        private final int resId;
        private final String filePath;
        private final long lastModified;
        private final int width, height;
        private final int effect;
        private final int fallbackResId;
        private String cachedName;

        /**
         * @param resId         Resource ID to be used if no file path is given.
         * @param filePath      Path of the file to be decoded.
         * @param fallbackResId The resource ID to be used if decoding file has failed.
         * @param width         Width of the desired thumbnail.
         * @param height        Height of the desired thumbnail.
         * @param effect        Effect to be applied.
         */
        public ThumbnailKey(int resId, String filePath, int fallbackResId, int width, int height,
                            int effect) {
            this.resId = resId;
            this.filePath = filePath;
            // A null or empty path gives 0.
            lastModified = SystemUtil.getFileLastModified(this.filePath);
            this.fallbackResId = fallbackResId;
            this.width = width;
            this.height = height;
            this.effect = effect;
        }

        @Override
        public int hashCode() {
            // Mixes the path, or resId when there is no file, with both 32-bit halves of
            // lastModified. Leaving out resId for file keys still fits equals, because equal keys
            // share every field.
            int result = ((filePath == null ? resId : filePath.hashCode()) * 31 + (int) (lastModified & 0xFFFFFFFFL)) * 31 +
                    (int) (lastModified >> 32);
            result = result * 31 + fallbackResId;
            result = result * 31 + width;
            result = result * 31 + height;
            result = result * 31 + effect;
            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }

            if (o == null || !(o instanceof ThumbnailKey)) {
                return false;
            }

            ThumbnailKey tk = ThumbnailKey.class.cast(o);
            // Compares the stored fields of both keys, including their stored lastModified.
            return resId == tk.resId
                    && (filePath == null ? tk.filePath == null : filePath.equals(tk.filePath))
                    && fallbackResId == tk.fallbackResId && width == tk.width && height == tk.height
                    && effect == tk.effect && lastModified == tk.lastModified;
        }

        public boolean matches(int resId, String filePath, int fallbackResId, int width, int height,
                               int effect) {
            if (this.resId != resId) {
                return false;
            }

            // A null path matches only null; a non-null path must be equal.
            if (this.filePath == null && filePath != null) {
                return false;
            }

            if (this.filePath != null) {
                if (!this.filePath.equals(filePath)) {
                    return false;
                }
            }

            return this.fallbackResId == fallbackResId && this.width == width && this.height == height &&
                    this.effect == effect && lastModified == SystemUtil.getFileLastModified(filePath);
        }

        public String getCacheName() {
            if (cachedName != null) {
                return cachedName;
            }

            String nameWithoutSize;
            if (filePath == null) {
                nameWithoutSize = "res_" + resId;
            } else {
                // "/x/a.jpg" with fallback 5, size 100x80, effect 0 and lastModified 1000 gives
                // "a.jpg_5_100_80_0_1000".
                nameWithoutSize = filePath.substring(filePath.lastIndexOf('/') + 1) + "_" + fallbackResId;
            }

            // Locale.US keeps the digits ASCII, so names are the same in every locale.
            cachedName = String.format(Locale.US, "%s_%d_%d_%d_%d", nameWithoutSize, width, height, effect,
                    lastModified);
            return cachedName;
        }
    }

    public static class Thumbnail extends GenericGraphicsCache.CacheObject {
        /**
         * Listener that gets notified of state changes.
         */
        public interface DecodeListener {
            /**
             * Called when decoding finished. To get the thumbnail's bitmap, use the
             * {@link Thumbnail#getBitmap()} method.
             * @param key       Key of the object that just got decoded.
             * @param thumbnail Thumbnail that was decoded.
             */
            void onThumbnailDecoded(ThumbnailKey key, Thumbnail thumbnail);
        }

        /**
         * State of thumbnail in the cache.
         */
        public enum State {
            INITIAL,
            DECODING,
            READY,
        }

        private final ThumbnailKey key;
        private Bitmap bitmap;
        private State state;
        /**
         * Listeners are called once, when the state becomes READY, and then cleared.
         */
        private final Set<DecodeListener> listeners = new HashSet<DecodeListener>();

        /**
         * Create a new thumbnail with a null bitmap.
         * @param key Thumbnail cache key.
         */
        public Thumbnail(ThumbnailKey key) {
            this.key = key;
            state = State.INITIAL;
        }

        public boolean isDecoding() {
            return state == State.DECODING;
        }

        public boolean isReady() {
            // READY alone is not enough; a bitmap must also be set.
            return state == State.READY && bitmap != null;
        }

        public void setBitmap(Bitmap newBitmap) {
            bitmap = newBitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setState(State newState) {
            // Setting READY again does not notify anyone again.
            if (state == newState) {
                return;
            }

            state = newState;
            if (state == State.READY) {
                // A listener must not add or remove listeners during this callback, because the
                // HashSet iterator would throw.
                for (DecodeListener listener : listeners) {
                    listener.onThumbnailDecoded(key, this);
                }

                listeners.clear();
            }
        }

        public void addListener(DecodeListener listener) {
            listeners.add(listener);
        }

        public void removeListener(DecodeListener listener) {
            listeners.remove(listener);
        }

        public boolean isSingleListener(DecodeListener listener) {
            return listeners.size() == 1 && listeners.contains(listener);
        }

        public Bitmap loadBitmap(Resources resources) {
            return loadBitmapCached(resources, false);
        }

        public Bitmap loadBitmapCached(Resources resources, boolean useCache) {
            // The raw cache file is always read first. useCache only controls writing it.
            String rawFilePath = getCacheDirectory() + "/" + key.getCacheName();

            try {
                return BitmapUtils.loadRawBitmap(rawFilePath);
            } catch (FileNotFoundException e) {
                // don't log anything - this is the normal case for the first read of an image
            } catch (IOException e) {
                // file exists but bitmap is corrupt, try to delete it
                new File(rawFilePath).delete();
            }

            // Create options once, since we work with the same kind of bitmaps.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at the real pixel size whatever the screen density, in 4-byte ARGB_8888 as
            // getSize assumes.
            options.inScaled = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // Get unscaled bitmap.
            Bitmap bitmap;
            if (key.filePath == null) {
                bitmap = decodeResourceBitmap(resources, key.resId, options);
            } else {
                bitmap = decodeFileOrResource(resources, key.filePath, key.fallbackResId, options);
            }

            // Apply effect.
            Bitmap result = BitmapEffectProvider.applyEffect(resources, bitmap, key.width, key.height,
                    key.effect);

            // The decoded source of a file key is recycled here, so applyEffect must return a
            // separate bitmap for it.
            if (key.filePath != null) {
                bitmap.recycle();
            }

            if (useCache) {
                try {
                    BitmapUtils.saveRawBitmap(result, rawFilePath);
                } catch (IOException e) {
                    OpLog.error("ThumbnailProvider", "Save bitmap to raw file " + rawFilePath + " failed");
                }
            }

            return result;
        }

        private static Bitmap decodeResourceBitmap(
                Resources resources, int resId, BitmapFactory.Options options) {
            // Resource decoding is serialized across threads by the class lock; file decoding is
            // not.
            synchronized (Thumbnail.class) {
                return BitmapFactory.decodeResource(resources, resId, options);
            }
        }

        private static Bitmap decodeFileOrResource(
                Resources resources, String filePath, int resId, BitmapFactory.Options options) {
            Bitmap b = BitmapUtils.decodeFileWithOptions(filePath, options);
            if (b != null) {
                return b;
            }

            return decodeResourceBitmap(resources, resId, options);
        }

        @Override
        public int getSize() {
            // An estimate from the requested size at 4 bytes per pixel: 100x80 gives 32000.
            return key.width * key.height * 4;
        }
    }

    public static String getCacheDirectory() {
        // The directory is not created here.
        return SystemUtil.getAppContext().getFilesDir() + "/rawBitmapCaches";
    }

    private static ThumbnailProvider instance;

    public static ThumbnailProvider getInstance() {
        if (instance == null) {
            instance = new ThumbnailProvider();
        }

        return instance;
    }

    private ThumbnailProvider() {
    }

    /**
     * Gets a thumbnail from the cache. Creates a new thumbnail if not available yet.
     * @param requestKey Key to use for thumbnail retrieval.
     * @return The Thumbnail object, or null if the requested size is empty.
     */
    public Thumbnail getThumbnail(ThumbnailKey requestKey) {
        // Only zero sizes give null; negative sizes pass.
        if (requestKey.width == 0 || requestKey.height == 0) {
            return null;
        }

        GenericGraphicsCache cache = GenericGraphicsCache.getInstance();

        Thumbnail thumbnail = (Thumbnail) cache.get(requestKey);
        if (thumbnail == null) {
            // Create a new empty cache element.
            thumbnail = new Thumbnail(requestKey);
            // The new entry starts in INITIAL with no bitmap, so isReady is false until a bitmap
            // is set and the state becomes READY.
            cache.put(requestKey, thumbnail);
        }

        return thumbnail;
    }
}
