package com.opera.android.utilities;

import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;

import java.util.Locale;
import java.util.TreeMap;

/**
 * Measures how long an action takes and, when a view is attached, its frame count, FPS and longest
 * gap between frames.
 */
public class ActionProfiler {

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
     * Logs the totals, detaches the draw listener and drops this profiler from the active set,
     * which is keyed by label.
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
     * Frames per second over endTime minus startTime. For example, 30 frames in 500 ms gives 60.
     * Returns -1 when no time has passed.
     */
    public long getFps() {
        long diffTime = this.endTime - this.startTime;
        if (diffTime != 0) {
            return (((long) this.frameCount) * 1000) / diffTime;
        }
        return -1;
    }


}
