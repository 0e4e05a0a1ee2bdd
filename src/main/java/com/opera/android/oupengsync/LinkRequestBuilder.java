/*
 * Sink for outgoing request parts; LinkHandler.writeRequest adds resets, remove-alls, tokens and
 * data through it.
 */
package com.opera.android.oupengsync;

public interface LinkRequestBuilder {
  void addReset(int handlerType);
  void addToken(int handlerType, String newToken);
  void addData(LinkData linkData);
  void addRemoveAll(int handlerType);
}
