/*
 * Stand-in: the animation library's ValueAnimator under its obfuscated name, handing on to the
 * served nineoldandroids ValueAnimator.
 */
package com.c.a;

import com.nineoldandroids.animation.ValueAnimator;

public class ap extends a_2 {
    ap(ValueAnimator animator) {
        super(animator);
    }

    /** getAnimatedValue */
    public Object o() {
        return ((ValueAnimator) animator).getAnimatedValue();
    }
}
