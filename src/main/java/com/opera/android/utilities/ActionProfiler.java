/*
 * Measures how long a labelled action takes and, when a view is attached, how many frames it drew,
 * logging the results at error level. A FrameCounter registered as a pre-draw listener counts
 * frames, tracks the longest gap between consecutive frames and logs a running FPS each time more
 * than 1000 ms have passed since its last log. A TimingAnimationListener forwards animation
 * callbacks to a wrapped listener, records the start time when the animation starts and calls stop
 * when it ends. stop logs the summary, detaches the pre-draw listener and drops the label from the
 * shared static map of active profilers.
 */
package com.opera.android.utilities;

import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;

import java.util.Locale;
import java.util.TreeMap;

public class ActionProfiler {

    /**
     * Shared by all profilers and keyed by label; stop removes the entry under this profiler's
     * label.
     */
    private static TreeMap activeProfilers = new TreeMap();
    Animation.AnimationListener animationListener;
    long endTime;
    int frameCount;
    String label;
    long lastFrameTime;
    long lastLogTime;
    long maxFrameInterval;
    private ViewTreeObserver.OnPreDrawListener preDrawListener;
    long startTime;
    private View view;

    /**
     * Stamps endTime before logging because both the duration and getFps use endTime minus
     * startTime; with no view, only the duration is logged.
     */
    void stop() {
        this.endTime = System.currentTimeMillis();
        if (this.view != null) {
            Log.e("ActionProfiler", String.format(Locale.US, "%s Duration = %d FrameCount = %d FPS = %d MaxTimeDiff = %d", new Object[]{this.label, Long.valueOf(this.endTime - this.startTime), Integer.valueOf(this.frameCount), Long.valueOf(getFps()), Long.valueOf(this.maxFrameInterval)}));
        } else {
            Log.e("ActionProfiler", String.format(Locale.US, "%s Duration = %d", new Object[]{this.label, Long.valueOf(this.endTime - this.startTime)}));
        }
        removeDrawListener();
        activeProfilers.remove(this.label);
    }

    void removeDrawListener() {
        if (this.view != null) {
            this.view.getViewTreeObserver().removeOnPreDrawListener(this.preDrawListener);
        }
    }

    /**
     * Frames per second by integer division, e.g. 45 frames over 1500 ms gives 45*1000/1500 = 30.
     * Widening frameCount to long before multiplying keeps the product out of int overflow, and -1
     * is returned when no time has passed rather than dividing by zero.
     */
    public long getFps() {
        long diffTime = this.endTime - this.startTime;
        if (diffTime != 0) {
            return (((long) this.frameCount) * 1000) / diffTime;
        }
        return -1;
    }



    /**
     * Every callback forwards to the profiler's animationListener, so that field must be set
     * before the animation runs.
     */
    static class TimingAnimationListener implements Animation.AnimationListener {
        ActionProfiler onActionProfiler;

        @Override
        public void onAnimationEnd(Animation animation) {
            this.onActionProfiler.animationListener.onAnimationEnd(animation);
            this.onActionProfiler.stop();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            this.onActionProfiler.animationListener.onAnimationRepeat(animation);
        }

        @Override
        public void onAnimationStart(Animation animation) {
            this.onActionProfiler.animationListener.onAnimationStart(animation);
            // startTime is set when the animation actually starts rather than when the profiler is
            // built, so setup delay is not counted.
            this.onActionProfiler.startTime = System.currentTimeMillis();
        }
    }

    static class FrameCounter implements ViewTreeObserver.OnPreDrawListener {
        ActionProfiler onActionProfiler;

        @Override
        public boolean onPreDraw() {
            ActionProfiler actionProfiler = this.onActionProfiler;
            actionProfiler.frameCount++;
            long cTime = System.currentTimeMillis();
            // A lastFrameTime of zero marks the first frame, which has no earlier frame to measure
            // an interval from.
            if (this.onActionProfiler.lastFrameTime != 0) {
                long interval = cTime - this.onActionProfiler.lastFrameTime;
                if (interval > this.onActionProfiler.maxFrameInterval) {
                    this.onActionProfiler.maxFrameInterval = interval;
                }
            }
            this.onActionProfiler.lastFrameTime = cTime;
            // Moving endTime to now lets getFps report the rate so far, e.g. 20 frames 800 ms
            // after start logs 25; stop overwrites endTime again at the end.
            if (cTime - this.onActionProfiler.lastLogTime > 1000) {
                this.onActionProfiler.lastLogTime = cTime;
                this.onActionProfiler.endTime = cTime;
                Log.e("ActionProfiler", String.format(Locale.US, "%s FPS = %d", new Object[]{this.onActionProfiler.label, Long.valueOf(this.onActionProfiler.getFps())}));
            }
            // Returning true lets the draw go ahead; the counter only observes.
            return true;
        }
    }
}
