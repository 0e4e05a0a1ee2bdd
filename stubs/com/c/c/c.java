/*
 * Stand-in: the animation library's ViewPropertyAnimator under its obfuscated name, handing on
 * to the served nineoldandroids ViewPropertyAnimator.
 */
package com.c.c;

import android.view.View;
import android.view.animation.Interpolator;

import com.c.a.b;
import com.nineoldandroids.view.ViewPropertyAnimator;

public final class c {
    private final ViewPropertyAnimator animator;

    private c(ViewPropertyAnimator animator) {
        this.animator = animator;
    }

    /** animate */
    public static c a(View view) {
        return new c(ViewPropertyAnimator.animate(view));
    }

    /** cancels what runs on the view */
    public static void b(View view) {
        ViewPropertyAnimator.animate(view).cancel();
    }

    /** alpha */
    public c g(float value) {
        animator.alpha(value);
        return this;
    }

    /** translationX */
    public c c(float value) {
        animator.translationX(value);
        return this;
    }

    /** translationY */
    public c d(float value) {
        animator.translationY(value);
        return this;
    }

    /** setDuration */
    public c a(long duration) {
        animator.setDuration(duration);
        return this;
    }

    /** setInterpolator */
    public c a(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
        return this;
    }

    /** setListener */
    public c a(b listener) {
        animator.setListener(listener);
        return this;
    }

    /** start */
    public void a() {
        animator.start();
    }
}
