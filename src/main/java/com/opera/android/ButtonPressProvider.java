package com.opera.android;

/**
 * Holds receivers for back and button presses; BaseFragment adds itself on attach and removes
 * itself on detach.
 */
public abstract interface ButtonPressProvider
{
  public abstract void addReceiver(ButtonPressProvider$Receiver receiver);

  public abstract void removeReceiver(ButtonPressProvider$Receiver receiver);
}
