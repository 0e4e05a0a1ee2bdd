package com.opera.android.utilities;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import unnamed.AnimationListener;

/**
 * Animates one margin of a view from one value to another, laying the view out on each frame.
 * The listener sees the end, the cancel and every frame.
 */
public class MarginAnimation {
    public enum MarginDirection {
        LEFT, TOP, RIGHT, BOTTOM
    }

    private final View target;
    private final MarginDirection direction;
    private final ValueAnimator animator = ValueAnimator.ofInt(0, 0);
    private AnimationListener listener;

    public MarginAnimation(View target, MarginDirection direction) {
        this.target = target;
        this.direction = direction;
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setMargin((Integer) animation.getAnimatedValue());
            }
        });
    }

    private void setMargin(int margin) {
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) target.getLayoutParams();
        switch (direction) {
            case LEFT:
                params.leftMargin = margin;
                break;
            case TOP:
                params.topMargin = margin;
                break;
            case RIGHT:
                params.rightMargin = margin;
                break;
            case BOTTOM:
                params.bottomMargin = margin;
                break;
        }
        target.setLayoutParams(params);
    }

    public void setDuration(long duration) {
        animator.setDuration(duration);
    }

    /** A smooth animation slows down towards its end; otherwise it runs at an even pace. */
    public void setSmooth(boolean smooth) {
        animator.setInterpolator(smooth ? new DecelerateInterpolator() : new LinearInterpolator());
    }

    /** The listener is called after the margin of the frame is set. */
    public void setListener(AnimationListener listener) {
        if (this.listener != null) {
            animator.removeListener(this.listener);
            animator.removeUpdateListener(this.listener);
        }
        this.listener = listener;
        animator.addListener(listener);
        animator.addUpdateListener(listener);
    }

    public void setRange(int from, int to) {
        animator.setIntValues(from, to);
    }

    public void start() {
        animator.start();
    }

    public boolean isRunning() {
        return animator.isRunning();
    }

    public void cancel() {
        animator.cancel();
    }

    /** Jumps to the end value, as if the animation had run to its end. */
    public void end() {
        animator.end();
    }
}
