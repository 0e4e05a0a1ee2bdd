package com.opera.android;

import android.graphics.Bitmap;

import com.opera.android.utilities.PooledBitmap;

/**
 * Reference-counted holder for a bitmap backed by a NativeBitmap or a PooledBitmap, creating the
 * other form lazily when it is asked for. Size and config come from the native form when it is
 * present. The count starts at 1 for the creator; acquire and release move it, and at zero the
 * pooled bitmap, if any, is released and dropped.
 */
public class CachableBitmap
{
	private int refCount = 1;
	private PooledBitmap pooledBitmap;
	private NativeBitmap nativeBitmap;

	protected CachableBitmap(NativeBitmap bitmap) {
		assert bitmap != null;
		nativeBitmap = bitmap;
	}

	protected CachableBitmap(PooledBitmap bitmap) {
		assert bitmap != null;
		nativeBitmap = null;
		pooledBitmap = bitmap;
		// Takes the pool reference that release gives back once the count reaches zero.
		pooledBitmap.acquire();
	}

	public static CachableBitmap wrap(NativeBitmap bitmap) {
		return bitmap != null ? new CachableBitmap(bitmap) : null;
	}

	/**
	 * Wraps the raw native pixel data into a NativeBitmap first; null input yields null, like the
	 * other wrap methods.
	 */
	public static CachableBitmap wrap(NativeData nativeBitmapPixels) {
		return nativeBitmapPixels != null ? new CachableBitmap(
				NativeObjectCreator.wrapNativeData(nativeBitmapPixels)) : null;
	}

	public static CachableBitmap wrap(PooledBitmap bitmap) {
		return bitmap != null ? new CachableBitmap(bitmap) : null;
	}

	public int getWidth() {
		if (nativeBitmap != null) {
			return nativeBitmap.getWidth();
		} else {
			assert (pooledBitmap != null);
			return pooledBitmap.getWidth();
		}
	}

	public int getHeight() {
		if (nativeBitmap != null) {
			return nativeBitmap.getHeight();
		} else {
			assert (pooledBitmap != null);
			return pooledBitmap.getHeight();
		}
	}

	public Bitmap.Config getConfig() {
		if (nativeBitmap != null) {
			return nativeBitmap.getConfig();
		} else {
			assert (pooledBitmap != null);
			return pooledBitmap.getConfig();
		}
	}

	public NativeBitmap getNativeBitmap() {
		if (nativeBitmap == null) {
			nativeBitmap = NativeObjectCreator.wrapBitmap(pooledBitmap
					.getBitmap());
		}
		return nativeBitmap;
	}

	public PooledBitmap getPooledBitmap() {
		if (pooledBitmap != null) {
			return pooledBitmap;
		} else {
			pooledBitmap = nativeBitmap.getPooledBitmap();
			return pooledBitmap;
		}
	}

	public void acquire() {
		refCount++;
	}

	public void release() {
		assert refCount > 0;
		refCount--;
		// Example: wrap gives 1, acquire makes 2, and two releases reach 0 and free the pooled
		// bitmap; the native form is left in place.
		if (refCount == 0 && pooledBitmap != null) {
			pooledBitmap.release();
			pooledBitmap = null;
		}
	}
}
