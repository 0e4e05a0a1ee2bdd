/*
 * Static factory that forwards every call to one protected static instance, which must be set
 * before any call, since each method dereferences it directly. Subclasses supply the three ways to
 * build NativeBitmap and NativeData objects.
 */
package com.opera.android;

import android.graphics.Bitmap;

public abstract class NativeObjectCreator {
  protected static NativeObjectCreator instance = null;

  protected abstract NativeBitmap newBitmap(Bitmap bitmap);
  protected abstract NativeBitmap newBitmapFromData(NativeData data);
  protected abstract NativeData newNativeData(final byte[] data);

  public static NativeBitmap wrapBitmap(final Bitmap bitmap) {
    return instance.newBitmap(bitmap);
  }

  public static NativeBitmap wrapNativeData(final NativeData nativeData) {
    return instance.newBitmapFromData(nativeData);
  }

  public static NativeData createData(final byte[] initialData) {
    return instance.newNativeData(initialData);
  }
}
