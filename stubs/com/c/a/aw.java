/*
 * Stand-in: the animation library's ValueAnimator.AnimatorUpdateListener under its obfuscated
 * name; also a nineoldandroids update listener.
 */
package com.c.a;

import com.nineoldandroids.animation.ValueAnimator;

public interface aw extends ValueAnimator.AnimatorUpdateListener {
    /** onAnimationUpdate */
    void a(ap animator);

    @Override
    default void onAnimationUpdate(ValueAnimator animation) {
        a((ap) a_2.of(animation));
    }
}
