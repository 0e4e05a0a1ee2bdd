/*
 * Stand-in: the animation library's Animator.AnimatorListener under its obfuscated name. It is
 * a nineoldandroids listener too, so it can be handed to the served library directly.
 */
package com.c.a;

import com.nineoldandroids.animation.Animator;

public interface b extends Animator.AnimatorListener {
    /** onAnimationStart */
    void a(a_2 animator);

    /** onAnimationEnd */
    void b(a_2 animator);

    /** onAnimationCancel */
    void c(a_2 animator);

    /** onAnimationRepeat */
    void d(a_2 animator);

    @Override
    default void onAnimationStart(Animator animation) {
        a(a_2.of(animation));
    }

    @Override
    default void onAnimationEnd(Animator animation) {
        b(a_2.of(animation));
    }

    @Override
    default void onAnimationCancel(Animator animation) {
        c(a_2.of(animation));
    }

    @Override
    default void onAnimationRepeat(Animator animation) {
        d(a_2.of(animation));
    }
}
