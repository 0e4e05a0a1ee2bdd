/*
 * Animates a scroll along two axes at once, each driven by an AxisScroller. Each axis moves with
 * constant acceleration from a given initial velocity, chosen so that it lands on its target when
 * the duration ends. startScroll arms both axes back to back with one duration. The caller then
 * polls computeScrollOffset once per frame and reads getCurrX and getCurrY until it returns false.
 * The first poll after the duration has passed snaps both axes to their final positions through
 * abortAnimation.
 */
package unnamed;

import android.content.Context;
import android.view.animation.AnimationUtils;

public class DualAxisScroller {
    
    private final AxisScroller xScroller;
    
    private final AxisScroller yScroller;
    
    public DualAxisScroller(Context context) {
        xScroller = new AxisScroller(context);
        yScroller = new AxisScroller(context);
    }
    
    public final boolean isFinished() {
        return xScroller.finished && yScroller.finished;
    }
    
    public final int getCurrX() {
        return xScroller.currPos;
    }
    
    public final int getCurrY() {
        return yScroller.currPos;
    }

    public float getCurrVelocity() {
        return (float) Math.sqrt(xScroller.currVelocity * xScroller.currVelocity + yScroller.currVelocity
                * yScroller.currVelocity);
    }

    public final int getFinalX() {
        return xScroller.finalPos;
    }
    
    public boolean computeScrollOffset() {
        if (isFinished()) {
            return false;
        }
        // Only the y axis clock is checked; it matches the x axis because startScroll gives both
        // the same duration. The frame that reaches the end snaps to the final positions but still
        // returns true, so that frame gets drawn, and the next call returns false. A duration of 0
        // takes the abort branch at once, so the acceleration start computed by dividing by zero
        // is never used.
        if (AnimationUtils.currentAnimationTimeMillis() - yScroller.startTime < yScroller.duration) {
            xScroller.update();
            yScroller.update();
        } else {
            abortAnimation();
        }
        return true;
    }
    
    public void startScroll(int startX, int startY, int dx, int dy, int x_velocity, int y_velocity, int duration) {
        xScroller.start(startX, dx, duration, x_velocity);
        yScroller.start(startY, dy, duration, y_velocity);
    }
    
    public void abortAnimation() {
        xScroller.finish();
        yScroller.finish();
    }

    static class AxisScroller {
        
        private float currVelocity;
        
        private int currPos;
        
        private long startTime;
        
        private int startPos;
        
        private int finalPos;
        
        private int duration;
        
        private float acceleration;
        
        private boolean finished = true;
        
        private int initialVelocity;
        
        AxisScroller(Context context) {
        }
        
        boolean update() {
            long time = AnimationUtils.currentAnimationTimeMillis() - startTime;
            if (time > duration) {
                return false;
            }
            float t = time / 1000.0f;
            int initialVelocity = this.initialVelocity;
            this.currVelocity = initialVelocity + acceleration * t;
            this.currPos = this.startPos
                    + (int) Math.round((double) (initialVelocity * t + acceleration * t * t / 2.0f));
            return true;
        }
        
        void start(int startPos, int distance, int duration, int velocity) {
            finished = false;
            this.startPos = startPos;
            finalPos = startPos + distance;
            startTime = AnimationUtils.currentAnimationTimeMillis();
            this.duration = duration;
            float t = duration / 1000.0f;
            // Solves d = v·t + a·t²/2 for a so that the path ends at finalPos. For example,
            // distance 300, velocity 100 and duration 1000 ms give t = 1 and a = 400, and at t = 1
            // the position is 100 + 200 = 300.
            acceleration = (distance - velocity * t) * 2.0f / (t * t);
            initialVelocity = velocity;
        }
        
        void finish() {
            currPos = finalPos;
            currVelocity = 0;
            finished = true;
        }
    }
}
