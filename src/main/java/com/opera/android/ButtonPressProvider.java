/*
 * Contract for whatever dispatches back and menu presses: receivers register and unregister, and
 * each Receiver gets both callbacks.
 */
package com.opera.android;

public abstract interface ButtonPressProvider
{
  public abstract void addReceiver(Receiver receiver);

  public abstract void removeReceiver(Receiver receiver);

  public abstract interface Receiver
  {
    public abstract void onBackPressed();

    public abstract void onButtonPress();
  }
}
