/*
 * Stand-in: the animation library's ObjectAnimator under its obfuscated name, handing on to the
 * served nineoldandroids ObjectAnimator.
 */
package com.c.a;

import com.nineoldandroids.animation.ObjectAnimator;

public class u extends ap {
    protected u(ObjectAnimator animator) {
        super(animator);
    }

    /** ofFloat */
    public static u a(Object target, String propertyName, float... values) {
        return new u(ObjectAnimator.ofFloat(target, propertyName, values));
    }

    /** setDuration */
    @Override
    public u c(long duration) {
        super.c(duration);
        return this;
    }
}
