/*
 * Fragment base that posts FullscreenFragmentShownEvent as its transitions happen. An entering
 * fragment with an animation posts true when that animation ends, while every other case posts the
 * enter flag at once.
 */
package com.opera.android;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public abstract class FullscreenFragment extends Fragment
{
  private static Animation applyAnimation(Context context, Animation animation, int transit, boolean enter, int nextAnim)
  {
    // Loads the nextAnim resource only when the superclass gave no animation.
    if ((animation == null) && (nextAnim != 0))
      animation = AnimationUtils.loadAnimation(context, nextAnim);
    if ((enter) && (animation != null))
      animation.setAnimationListener(new EnterAnimationListener());
    else
      EventDispatcher.post(new FullscreenFragmentShownEvent(enter));
    return animation;
  }

  @Override
  public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
  {
    return applyAnimation(getActivity(), super.onCreateAnimation(transit, enter, nextAnim), transit, enter, nextAnim);
  }

  static final class EnterAnimationListener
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
}
