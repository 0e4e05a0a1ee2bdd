/*
 * Stand-in: the view-property animator of an animation library, under the name that the code
 * uses. It hands on to the served nineoldandroids ViewPropertyAnimator.
 */
package com.anim.view;

import android.view.View;

import com.anim.animation.AnimatorEndListener;
import com.nineoldandroids.view.ViewPropertyAnimator;

public final class ViewAnimator {
    private final ViewPropertyAnimator animator;

    private ViewAnimator(ViewPropertyAnimator animator) {
        this.animator = animator;
    }

    public static ViewAnimator animate(View view) {
        return new ViewAnimator(ViewPropertyAnimator.animate(view));
    }

    public ViewAnimator alpha(float value) {
        animator.alpha(value);
        return this;
    }

    public ViewAnimator duration(long millis) {
        animator.setDuration(millis);
        return this;
    }

    public ViewAnimator setListener(AnimatorEndListener listener) {
        animator.setListener(listener);
        return this;
    }

    public void start() {
        animator.start();
    }
}
