/*
 * Recycles the bitmap once nothing displays it and nothing holds it in use, using two counters
 * guarded by the drawable's lock. Recycling is only allowed after the drawable has been marked in
 * use at least once. For example, in use, displayed, released: the counts are 0 and 1, so the
 * bitmap is kept. Then hidden: both are 0, so it is recycled.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * 使用引用次数处理Bitmap复用问题
 * */
public class RefCountedBitmapDrawable extends BitmapDrawable {

    /**
     * Stays false for a drawable only ever displayed, so such a bitmap is never recycled here.
     */
    private boolean recycleAllowed;
    private int displayCount = 0;
    private int inUseCount = 0;

    public RefCountedBitmapDrawable(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
    }

    public void setInUse(boolean inUse) {
        synchronized (this) {
            if (inUse) {
                ++inUseCount;
                recycleAllowed = true;
            } else {
                --inUseCount;
            }
        }
        // Each change is followed by a recycle check, which takes the lock again on its own.
        recycleIfUnused();
    }

    public void setDisplayed(boolean displayed) {
        synchronized (this) {
            if (displayed) {
                ++displayCount;
            } else {
                --displayCount;
            }
        }
        recycleIfUnused();
    }

    private synchronized void recycleIfUnused() {
        // The counters can go below zero on unbalanced calls; using <= treats those as zero.
        if (displayCount <= 0 && inUseCount <= 0 && recycleAllowed) {
            // Skips bitmaps that are already recycled or null, so repeated checks never recycle
            // twice.
            if (isBitmapValid()) {
                getBitmap().recycle();
            }
        }
    }

    private synchronized boolean isBitmapValid() {
        Bitmap b = getBitmap();
        return (b != null) && !b.isRecycled();
    }
}
