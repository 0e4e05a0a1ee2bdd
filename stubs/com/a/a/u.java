/*
 * Stand-in: the animation library's ObjectAnimator under another obfuscated name (com.a.a is the
 * renamed com.nineoldandroids.animation of another build), the same as com.c.a.u, where d(long)
 * sets the duration. It hands on to the served nineoldandroids ObjectAnimator.
 */
package com.a.a;

import com.nineoldandroids.animation.ObjectAnimator;

public class u extends com.c.a.u {
    private u(ObjectAnimator animator) {
        super(animator);
    }

    /** ofFloat */
    public static u a(Object target, String propertyName, float... values) {
        return new u(ObjectAnimator.ofFloat(target, propertyName, values));
    }

    /** setDuration */
    public u d(long duration) {
        c(duration);
        return this;
    }
}
