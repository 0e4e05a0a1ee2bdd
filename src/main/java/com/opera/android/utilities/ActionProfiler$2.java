package com.opera.android.utilities;

import android.util.Log;
import android.view.ViewTreeObserver;

import java.util.Locale;

/**
 * Counts every pre-draw pass as a frame and logs the running FPS at most once per second.
 */
class ActionProfiler$2 implements ViewTreeObserver.OnPreDrawListener {
    ActionProfiler onActionProfiler;

    @Override
    public boolean onPreDraw() {
        ActionProfiler actionProfiler = this.onActionProfiler;
        actionProfiler.frameCount++;
        long cTime = System.currentTimeMillis();
        // The first frame has no earlier frame to measure a gap from.
        if (this.onActionProfiler.lastFrameTime != 0) {
            long interval = cTime - this.onActionProfiler.lastFrameTime;
            if (interval > this.onActionProfiler.maxFrameInterval) {
                this.onActionProfiler.maxFrameInterval = interval;
            }
        }
        this.onActionProfiler.lastFrameTime = cTime;
        // lastLogTime starts at 0, so the first frame always logs.
        if (cTime - this.onActionProfiler.lastLogTime > 1000) {
            this.onActionProfiler.lastLogTime = cTime;
            // getFps needs endTime, so it is moved forward to now for the interim figure.
            this.onActionProfiler.endTime = cTime;
            Log.e("ActionProfiler", String.format(Locale.US, "%s FPS = %d", new Object[]{this.onActionProfiler.label, Long.valueOf(this.onActionProfiler.getFps())}));
        }
        // Returning true lets the draw go ahead.
        return true;
    }
}
