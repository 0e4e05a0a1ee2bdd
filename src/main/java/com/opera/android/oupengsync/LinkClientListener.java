/*
 * Callbacks a handler gets from the sync driver: write its part of a request, reset its sync
 * state, and learn how a round ended.
 */
package com.opera.android.oupengsync;

public interface LinkClientListener {
  void writeRequest(LinkRequestBuilder requestBuilder);
  void onSyncReset(boolean clearAllChanges);
  void onSyncFinished(boolean success);
}
