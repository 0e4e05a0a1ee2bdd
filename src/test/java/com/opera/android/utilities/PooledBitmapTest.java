package com.opera.android.utilities;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PooledBitmapTest {

    @Test
    public void bitmapReturnsToThePoolOnlyAtItsLastRelease() {
        PooledBitmap first = PooledBitmap.obtain(7, 5, Bitmap.Config.ARGB_8888);
        Bitmap pixels = first.getBitmap();
        first.acquire();
        first.release();
        PooledBitmap whileHeld = PooledBitmap.obtain(7, 5, Bitmap.Config.ARGB_8888);
        assertNotSame(pixels, whileHeld.getBitmap());
        first.release();
        assertNull(first.getBitmap());
        PooledBitmap reused = PooledBitmap.obtain(7, 5, Bitmap.Config.ARGB_8888);
        assertSame(pixels, reused.getBitmap());
        whileHeld.release();
        reused.release();
    }
}
