/*
 * Follows a bar margin animation. On each frame, while a hide is requested, it posts a
 * RollbackEvent with how many pixels the margin moved since the previous frame. At the end it
 * settles the margin and the visibility.
 */
package com.opera.android;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

class OpxBottomNavigationBarAnimatorCallback extends AnimatorCallback {
    final OpxBottomNavigationBar bar;
    /**
     * Holds the showable flag from animateOrSetVisibility: true leaves the bar visible at the end,
     * false sets it gone.
     */
    final boolean hidden;

    OpxBottomNavigationBarAnimatorCallback(OpxBottomNavigationBar bar, boolean hidden) {
        this.bar = bar;
        this.hidden = hidden;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (bar.hideRequested) {
            int newAnimationMargin = ((Integer) animation.getAnimatedValue());

            // Report how far the bar moved since the previous update
            EventDispatcher.post(new RollbackEvent(newAnimationMargin - bar.animationStartMargin));

            // E.g. a previous margin of -40 and a frame value of -55 post -15, and -55 becomes the
            // new reference.
            bar.animationStartMargin = newAnimationMargin;
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // When the remaining page scroll is at most the visible height, the margin is reset to 0
        // whatever the animation's target was.
        if (bar.hasScrollRange(true)) {
            bar.layoutParams.bottomMargin = 0;
            bar.setLayoutParams(bar.layoutParams);
        }
        bar.setVisibility(hidden ? View.VISIBLE : View.GONE);
        bar.notifyVisibilityChanged();
    }
}
