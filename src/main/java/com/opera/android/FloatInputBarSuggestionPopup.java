/*
 * Suggestion popup whose floating input bar is shown only while the soft keyboard is visible and
 * the float setting is on. The keyboard state arrives through an event subscriber that is
 * registered in the constructor and removed in dismiss. The setting comes from DeviceInfoUtils and
 * later from onVisibilityChanged. Either change calls showWithAnimation, which fades the bar in,
 * or cancels any fade and hides it.
 */
package com.opera.android;

import android.content.Context;
import android.view.View;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.ViewUtils;
import com.drarino.browser.R;

class FloatInputBarSuggestionPopup extends SuggestionPopup
{
  boolean keyboardVisible;
  /**
   * Field initializers run after the SuggestionPopup constructor, so contentView is read only once
   * that constructor has finished.
   */
  private final View inputBar = this.contentView.findViewById(R.id.input_float_bar);
  private boolean floatEnabled;
  private final FloatInputBarSuggestionPopup$EventHandler eventHandler;

  public FloatInputBarSuggestionPopup(Context context, SuggestionListAdapter adapter, boolean flag)
  {
    super(context, adapter, flag);
    // The bar starts hidden.
    this.inputBar.setVisibility(View.GONE);
    this.floatEnabled = DeviceInfoUtils.isFloatInputBarEnabled(context);
    this.eventHandler = new FloatInputBarSuggestionPopup$EventHandler(this);
    EventDispatcher.register(this.eventHandler);
  }

  @Override
  public void dismiss()
  {
    EventDispatcher.unregister(this.eventHandler);
    super.dismiss();
  }

  @Override
  protected void onVisibilityChanged(boolean enabled)
  {
    if (this.floatEnabled == enabled)
      return;
    this.floatEnabled = enabled;
    showWithAnimation();
  }

  final void showWithAnimation()
  {
    if ((this.keyboardVisible) && (this.floatEnabled))
    {
      showInputBar();
      return;
    }
    ViewPropertyAnimator.animate(this.inputBar).cancel();
    ViewUtils.setVisibility(this.inputBar, 8);
  }

  private void showInputBar()
  {
    // A bar already shown is not animated again.
    if (this.inputBar.getVisibility() == View.VISIBLE)
      return;
    this.inputBar.setVisibility(View.VISIBLE);
    // Starting from zero alpha makes the 350 ms fade begin fully transparent.
    ViewHelper.setAlpha(this.inputBar, 0.0F);
    ViewPropertyAnimator.animate(this.inputBar).alpha(1.0F).setDuration(350L).start();
  }
}
