package com.opera.android.utilities;

import android.view.animation.Animation;

/**
 * Passes each animation callback on to the wrapped listener first, then records timing.
 */
class ActionProfiler$1 implements Animation.AnimationListener {
    ActionProfiler onActionProfiler;

    @Override
    public void onAnimationEnd(Animation animation) {
        this.onActionProfiler.animationListener.onAnimationEnd(animation);
        // Runs after the wrapped listener's end callback, so that work is counted in the duration.
        this.onActionProfiler.stop();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        this.onActionProfiler.animationListener.onAnimationRepeat(animation);
    }

    @Override
    public void onAnimationStart(Animation animation) {
        this.onActionProfiler.animationListener.onAnimationStart(animation);
        this.onActionProfiler.startTime = System.currentTimeMillis();
    }
}
