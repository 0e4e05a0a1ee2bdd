package com.opera.android.utilities;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * A reference-counted bitmap taken from a pool. obtain hands it out with one reference, held by
 * the caller; acquire (or retain) adds one and release gives one back. When the last is given
 * back the bitmap returns to the pool, and a later obtain of the same size and config reuses it.
 */
public class PooledBitmap {

    /** Bitmaps kept for reuse, at most this many. */
    private static final int POOL_SIZE = 8;
    private static final List<Bitmap> pool = new ArrayList<Bitmap>();

    private Bitmap bitmap;
    private int refCount = 1;

    private PooledBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static PooledBitmap obtain(int width, int height, Bitmap.Config config) {
        Bitmap reused = null;
        synchronized (pool) {
            for (int i = 0; i < pool.size(); i++) {
                Bitmap b = pool.get(i);
                if (b.getWidth() == width && b.getHeight() == height && b.getConfig() == config) {
                    reused = pool.remove(i);
                    break;
                }
            }
        }
        if (reused != null) {
            reused.eraseColor(0);
            return new PooledBitmap(reused);
        }
        return new PooledBitmap(Bitmap.createBitmap(width, height, config));
    }

    /**
     * As obtain, with every pixel set to color.
     */
    public static PooledBitmap obtain(int width, int height, Bitmap.Config config, int color) {
        PooledBitmap b = obtain(width, height, config);
        b.bitmap.eraseColor(color);
        return b;
    }

    public static PooledBitmap create(int width, int height, Bitmap.Config config, int color) {
        return obtain(width, height, config, color);
    }

    /** Frees the bitmaps kept for reuse, when memory runs low. */
    public static void clearPool() {
        synchronized (pool) {
            for (Bitmap b : pool) {
                b.recycle();
            }
            pool.clear();
        }
    }

    public synchronized void acquire() {
        refCount++;
    }

    public void retain() {
        acquire();
    }

    public void release() {
        Bitmap free;
        synchronized (this) {
            if (--refCount > 0 || bitmap == null) {
                return;
            }
            free = bitmap;
            bitmap = null;
        }
        synchronized (pool) {
            if (pool.size() < POOL_SIZE) {
                pool.add(free);
            } else {
                free.recycle();
            }
        }
    }

    public synchronized Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return getBitmap().getWidth();
    }

    public int getHeight() {
        return getBitmap().getHeight();
    }

    public Bitmap.Config getConfig() {
        return getBitmap().getConfig();
    }
}
