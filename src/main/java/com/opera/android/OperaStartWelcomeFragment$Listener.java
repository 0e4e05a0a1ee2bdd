package com.opera.android;

/**
 * Implemented by the hosting activity; called when the continue button is tapped.
 */
public interface OperaStartWelcomeFragment$Listener {
  void onContinueClicked();
}
