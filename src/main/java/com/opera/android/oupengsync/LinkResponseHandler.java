/*
 * Callbacks that deliver a response; LinkHandler.DataHandler buffers them for onSyncFinished.
 */
package com.opera.android.oupengsync;

interface LinkResponseHandler {
  void onReset(int handlerType);
  void onToken(int handlerType, String newToken);
  void onItem(LinkData linkData);
}
