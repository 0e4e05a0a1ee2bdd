/*
 * Declares a memory block given as a long address and size, writable from a byte array.
 */
package com.opera.android;

public interface NativeData {
  long getAddress();
  long getSize();
  void writeBytes(byte[] data);
}
