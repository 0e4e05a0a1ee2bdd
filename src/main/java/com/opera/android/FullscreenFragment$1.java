package com.opera.android;

import android.view.animation.Animation;

/**
 * Posts the entering shown event once the enter animation finishes.
 */
final class FullscreenFragment$1
  implements Animation.AnimationListener
{
  @Override
  public void onAnimationEnd(Animation animation)
  {
    EventDispatcher.post(new FullscreenFragmentShownEvent(true));
  }

  @Override
  public void onAnimationRepeat(Animation animation)
  {
  }

  @Override
  public void onAnimationStart(Animation animation)
  {
  }
}
