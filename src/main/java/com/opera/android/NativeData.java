package com.opera.android;

public interface NativeData {
  long getAddress();
  void writeBytes(byte[] data);
}
