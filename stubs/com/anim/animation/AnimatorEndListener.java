/*
 * Stand-in: an animation library's end-only listener, under the name that the code uses. It is a
 * nineoldandroids listener that reports the end of the animation.
 */
package com.anim.animation;

import com.nineoldandroids.animation.AnimatorListenerAdapter;

public abstract class AnimatorEndListener extends AnimatorListenerAdapter {
    public abstract void onAnimationEnd(Animator animation);

    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
        onAnimationEnd(new Animator(animation));
    }
}
