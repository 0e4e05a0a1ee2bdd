package com.opera.android;

/**
 * Gets back and button presses forwarded by a ButtonPressProvider.
 */
public abstract interface ButtonPressProvider$Receiver
{
  public abstract void onBackPressed();

  public abstract void onButtonPress();
}
