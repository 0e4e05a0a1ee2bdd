/*
 * Sync driver services a handler calls: start a round, send a request with a response sink,
 * register as a listener and raise change notifications.
 */
package com.opera.android.oupengsync;

interface LinkHandlerDelegate {
  void startSync(int handlerId);
  void sendRequest(int handlerId, LinkResponseHandler responseHandler);
  void addListener(LinkClientListener l);
  void removeListener(LinkClientListener l);

  void notifyRemoteChanged(int handlerId);
  void notifyHandlerChanged(int handlerId);
}
