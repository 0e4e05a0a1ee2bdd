/*
 * Runs a linear countdown from a duration in milliseconds down to zero on a ValueAnimator, passing
 * the remaining time on each animation frame and then the end to a single listener. Each
 * constructor registers a lifecycle tracker with the ActivityTracker before building the animator.
 * When the bound activity is destroyed, the tracker calls cancel, which unregisters the tracker
 * and drops the animator. After cancel the animator field is null, so start does nothing. Set the
 * listener before start to catch every tick, though a later listener still gets the remaining
 * ticks.
 */
package com.mob.adsdk.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.view.animation.LinearInterpolator;

import com.mob.tools.utils.ActivityTracker;

public final class CountDown {
    Activity activity;
    private ValueAnimator animator;
    onCountDownListener listener;
    /**
     * Length in milliseconds for the one-argument constructor, shared by every instance.
     */
    private static int defaultDuration = 5000;
    private ActivityTracker activityTracker;
    private ActivityTracker.Tracker tracker = new ActivityTracker.Tracker() {
        @Override
        public void onStarted(Activity activity) {
        }

        @Override
        public void onStopped(Activity activity) {
        }

        @Override
        public void onCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onResumed(Activity activity) {
        }

        @Override
        public void onPaused(Activity activity) {
        }

        @Override
        public void onSaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onDestroyed(Activity activity) {
            // stop counting once the host activity is gone
            if (CountDown.this.activity == activity) {
                CountDown.this.cancel();
            }
        }
    };

    public CountDown(Activity activity) {
        // Registering here means the tracker stays attached until cancel runs, either called
        // directly or reached through onDestroyed.
        this.activityTracker = ActivityTracker.getInstance(activity);
        this.activityTracker.addTracker(this.tracker);
        this.activity = activity;
        initAnimator(defaultDuration);
    }

    public CountDown(Activity activity, int duration) {
        this.activityTracker = ActivityTracker.getInstance(activity);
        this.activityTracker.addTracker(this.tracker);
        this.activity = activity;
        initAnimator(duration);
    }

    private void initAnimator(int duration) {
        // The int runs from duration down to 0 over duration milliseconds with a linear
        // interpolator, so the value equals the time left; with 5000, the value halfway through is
        // 2500.
        this.animator = ValueAnimator.ofInt(duration, 0);
        this.animator.setDuration(duration);
        this.animator.setInterpolator(new LinearInterpolator());
        this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The listener field is read on every frame, so replacing it mid-countdown takes
                // effect from the next tick.
                int t = (Integer) animation.getAnimatedValue();
                if (listener != null) {
                    listener.onAdTick(t);
                }
            }
        });
        this.animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // cancel removes only the update listeners, not this one, and ValueAnimator.cancel
                // also reports the end, so cancelling a running countdown still calls onEnd.
                super.onAnimationEnd(animation);
                if (listener != null) {
                    listener.onEnd();
                }
            }
        });
    }

    /**
     * Each resource is nulled after release, so a second call, such as one from onDestroyed after
     * a manual cancel, does nothing.
     */
    public final void cancel() {
        if (this.activityTracker != null) {
            this.activityTracker.removeTracker(this.tracker);
            this.activityTracker = null;
        }
        if (this.animator != null) {
            this.animator.removeAllUpdateListeners();
            this.animator.cancel();
            this.animator = null;
        }
    }

    public final void setOnCountDownListener(onCountDownListener listener) {
        this.listener = listener;
    }

    public final void start() {
        // The isStarted and isRunning checks keep a running countdown from restarting, and the
        // null check makes start a no-op after cancel.
        if (this.animator != null && !this.animator.isStarted() && !this.animator.isRunning()) {
            this.animator.start();
        }
    }

    public interface onCountDownListener {
        /**
         * Receives the remaining milliseconds, which is the animator's int widened to long.
         */
        public void onAdTick(long millisUntilFinished);

        public void onEnd();
    }
}
