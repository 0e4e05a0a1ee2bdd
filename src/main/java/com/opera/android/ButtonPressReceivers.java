/*
 * Keeps button-press receivers in a stack so that only the most recently added one gets back and
 * menu presses, while a receiver can be removed from any position.
 */
package com.opera.android;

import java.util.Stack;

class ButtonPressReceivers
{
  private final Stack<ButtonPressProvider.Receiver> receivers = new Stack<>();

  public void addReceiver(ButtonPressProvider.Receiver receiver)
  {
    assert !this.receivers.contains(receiver);
    this.receivers.push(receiver);
  }

  /**
   * Returns true only when a receiver exists to take the press; with an empty stack nothing is
   * called and false comes back.
   */
  public boolean handleBackPress()
  {
    ButtonPressProvider.Receiver receiver = peekReceiver();
    boolean handled;
    if (receiver != null)
    {
      receiver.onBackPressed();
      handled = true;
    }
    else
    {
      handled = false;
    }
    return handled;
  }

  /**
   * The menu button goes to the top receiver only, like the back button.
   */
  public void handleButtonPress()
  {
    ButtonPressProvider.Receiver receiver = peekReceiver();
    if (receiver != null)
      receiver.onButtonPress();
  }

  ButtonPressProvider.Receiver peekReceiver()
  {
    if (this.receivers.isEmpty())
      return null;
    return (ButtonPressProvider.Receiver)this.receivers.peek();
  }

  public void removeReceiver(ButtonPressProvider.Receiver receiver)
  {
    // A receiver not in the stack gives -1, which fails the assertion, or makes remove throw when
    // assertions are off.
    int index = this.receivers.indexOf(receiver);
    assert index >= 0;
    this.receivers.remove(index);
  }

  boolean hasReceiver()
  {
    return peekReceiver() != null;
  }
}
