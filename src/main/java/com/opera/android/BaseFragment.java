/*
 * Fragment base that joins the activity's button-press receivers between onAttach and onDetach, so
 * it gets back presses while attached and answers them by popping the back stack. A dimmer handed
 * to getDimmerListener is hidden on detach.
 */
package com.opera.android;

import android.app.Activity;
import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment
  implements ButtonPressProvider.Receiver
{
  private ButtonPressProvider buttonPressProvider;
  private Dimmer dimmer;
  private Dimmer.Callback dimmerCallback;

  /**
   * Throws IllegalStateException when no provider is known, which happens when the hosting
   * activity does not implement ButtonPressProvider.
   */
  private void checkProvider()
  {
    if (this.buttonPressProvider == null)
      throw new IllegalStateException();
  }

  protected void goBack()
  {
    popBackStack();
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    // A provider found on an earlier attach is kept and not replaced.
    if ((this.buttonPressProvider == null) && ((activity instanceof ButtonPressProvider)))
      this.buttonPressProvider = ((ButtonPressProvider)activity);
    checkProvider();
    this.buttonPressProvider.addReceiver(this);
  }

  @Override
  public void onBackPressed()
  {
    goBack();
  }

  @Override
  public void onButtonPress()
  {
  }

  @Override
  public void onDetach()
  {
    checkProvider();
    this.buttonPressProvider.removeReceiver(this);
    // Passes the callback created in getDimmerListener, so only a dimmer set through that method
    // is hidden.
    if (this.dimmer != null)
      this.dimmer.hide(this.dimmerCallback);
    super.onDetach();
  }

  /**
   * The shade that the main activity puts under this fragment: a tap on it goes back, and the
   * shade is taken away when the fragment leaves.
   */
  public Dimmer.Callback getDimmerListener(Dimmer dimmer)
  {
    this.dimmer = dimmer;
    this.dimmerCallback = new Dimmer.Callback()
    {
      @Override
      public void onTapped(Dimmer tapped)
      {
        goBack();
      }
    };
    return this.dimmerCallback;
  }

  protected void popBackStack()
  {
    getFragmentManager().popBackStackImmediate();
  }
}
