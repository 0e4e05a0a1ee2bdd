/*
 * No-op adapter for both the value-update and lifecycle callbacks of nineoldandroids animators, so
 * one subclass instance can serve as either listener and override only what it needs.
 */
package com.opera.android;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

public class AnimatorCallback
  implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener
{
  @Override
  public void onAnimationStart(Animator animator) {}
  
  @Override
  public void onAnimationUpdate(ValueAnimator animator) {}
  
  @Override
  public void onAnimationEnd(Animator animator) {}
  
  @Override
  public void onAnimationCancel(Animator animator) {}
  
  @Override
  public void onAnimationRepeat(Animator animator) {}
}
