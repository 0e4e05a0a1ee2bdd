/*
 * Stand-in: the animation library's AnimatorSet under its obfuscated name, handing on to the
 * served nineoldandroids AnimatorSet.
 */
package com.c.a;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;

public class e extends a_2 {
    public e() {
        super(new AnimatorSet());
    }

    /** playTogether */
    public void a(a_2... items) {
        Animator[] animators = new Animator[items.length];
        for (int i = 0; i < items.length; i++) {
            animators[i] = items[i].animator;
        }
        ((AnimatorSet) animator).playTogether(animators);
    }

    /** setDuration */
    @Override
    public e c(long duration) {
        super.c(duration);
        return this;
    }
}
