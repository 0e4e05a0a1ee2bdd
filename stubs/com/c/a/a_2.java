/*
 * Stand-in: the animation library's Animator as the code names it under its obfuscated name
 * (com.c.a is the renamed com.nineoldandroids.animation). It hands the work on to the served
 * nineoldandroids Animator that it wraps.
 */
package com.c.a;

import android.view.animation.Interpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class a_2 {
    private static final Map<Animator, a_2> WRAPPERS = new WeakHashMap<Animator, a_2>();

    final Animator animator;

    a_2(Animator animator) {
        this.animator = animator;
        synchronized (WRAPPERS) {
            WRAPPERS.put(animator, this);
        }
    }

    /** The wrapper of a library animator, so that listeners see the object that was started. */
    static a_2 of(Animator animator) {
        synchronized (WRAPPERS) {
            a_2 wrapper = WRAPPERS.get(animator);
            if (wrapper != null) {
                return wrapper;
            }
        }
        return animator instanceof ValueAnimator ? new ap((ValueAnimator) animator) : new a_2(animator) {
        };
    }

    /** start */
    public void a() {
        animator.start();
    }

    /** cancel */
    public void b() {
        animator.cancel();
    }

    /** addListener */
    public void a(b listener) {
        animator.addListener(listener);
    }

    /** setStartDelay */
    public void a(long delay) {
        animator.setStartDelay(delay);
    }

    /** setDuration */
    public a_2 c(long duration) {
        animator.setDuration(duration);
        return this;
    }

    /** setInterpolator */
    public void a(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }
}
