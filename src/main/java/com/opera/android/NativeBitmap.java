/*
 * Declares a bitmap handle with width, height and config queries, its data as NativeData for a
 * given bytes per pixel, boolean read and write methods taking an Android Bitmap, and PooledBitmap
 * getters, one scaled.
 */
package com.opera.android;

import android.graphics.Bitmap;

import com.opera.android.utilities.PooledBitmap;

public interface NativeBitmap {
  int getWidth();
  int getHeight();
  NativeData getNativeData(int bytesPerPixel);
  boolean writeBitmap(Bitmap bitmap);
  PooledBitmap getPooledBitmap();
  boolean readBitmap(Bitmap bitmap);
  Bitmap.Config getConfig();
  PooledBitmap getScaledPooledBitmap(int width, int height);
}
