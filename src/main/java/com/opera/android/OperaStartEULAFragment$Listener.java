package com.opera.android;

/**
 * Implemented by the hosting activity; called when the accept button is tapped.
 */
public interface OperaStartEULAFragment$Listener {
  void onEulaAccepted();
}
