/*
 * Runs the pull-to-refresh header as a state machine over numbered states. It adds pull (9), reset
 * (8), refreshing (10) and release-to-home (11) to the states inherited from PullRefreshBase.
 * Callers jump between states by number through switchState, and when the finger lifts, the
 * SmartHeaderView's own state picks the next one. A refresh runs from pull, which animates to the
 * header trigger offset, to reset, where the header starts refreshing. It then goes to refreshing,
 * which shows the result stored by setRefreshResult and rebounds after 800 ms. Every offset change
 * also resizes the header, so its height follows the content.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.opera.android.utilities.Check;
import com.opera.base.ThreadUtils;
import com.opera.newsflow.custom_views.SmartHeaderView;

public class HeaderPullController extends PullRefreshBase {
    /**
     * The four added states are built once in the constructor; stateForType hands out these same
     * instances, so identity checks against currentState hold.
     */
    private final PullRefresh.State refreshingState;
    private final PullRefresh.State releaseToHomeState;
    private final PullRefresh.State resetState;
    private final PullRefresh.State pullState;
    private final SmartHeaderView headerView;

    public HeaderPullController(ScrollableWidget scrollableWidget, PullRefresh.Config metrics, SmartHeaderView headerView) {
        super(scrollableWidget, metrics);
        this.headerView = headerView;
        // Pull and refreshing both rest at the header's trigger offset. Reset also receives the
        // config's refresh trigger offset.
        pullState = new PullState(this.headerView.getTriggerOffset());
        resetState = new ResetState(metrics.refreshTriggerOffset, this.headerView.getTriggerOffset());
        releaseToHomeState = new ReleaseToHomeState(metrics.homeOffset, metrics.homeDuration);
        refreshingState = new RefreshingState(this.headerView.getTriggerOffset());
        // closedState, openState and the other base states are inherited, so the controller always
        // starts closed.
        setState(closedState);
    }

    /**
     * Numbers that stateForType does not know, such as 2, 5 or 6, map to null and fail the check
     * without changing state.
     */
    public void switchState(int state) {
        PullRefresh.State target = stateForType(state);
        if (target != null) {
            setState(target);
        } else {
            Check.fail();
        }
    }

    /**
     * Uses the same numbering that switchState accepts, so a caller can compare the result with
     * the numbers it passes there.
     */
    public int getState() {
        return currentState.getType();
    }

    // Maps a state type number to the state object that handles it
    private PullRefresh.State stateForType(int state) {
        switch (state) {
            case 0:
                return openState;
            case 1:
                return closedState;
            case 3:
                return draggingState;
            case 4:
                return openingState;
            case 7:
                return reboundState;
            case 8:
                return resetState;
            case 9:
                return pullState;
            case 10:
                return refreshingState;
            case 11:
                return releaseToHomeState;
        }
        return null;
    }

    @Override
    protected void applyOffset(View child, float offset) {
        super.applyOffset(child, offset);
        headerView.setHeaderHeight((int) offset);
    }

    @Override
    protected PullRefresh.State getStateOnRelease() {
        if (headerView.getState() == SmartHeaderView.HeaderState.PULL_TO_REFRESH) {
            return reboundState;
        } else if (headerView.getState() == SmartHeaderView.HeaderState.RELEASE_TO_REFRESH) {
            return pullState;
        } else if (headerView.getState() == SmartHeaderView.HeaderState.RELEASE_TO_HOME) {
            return releaseToHomeState;
        } else {
            Check.fail();
            return null;
        }
    }

    /**
     * The result must be stored before state 10 is entered, because RefreshingState.onEnter reads
     * it at once. The cast holds because refreshingState is only ever assigned a RefreshingState.
     */
    public void setRefreshResult(boolean success, String message) {
        ((RefreshingState) refreshingState).setResult(success, message);
    }

    /**
     * Animates the offset to the header trigger offset, reporting each step as state 9 to the
     * progress listener, and moves to reset when the animation ends.
     */
    public class PullState extends PullRefresh.AnimatedState {
        private float startOffset;

        protected PullState(float startOffset) {
            this.startOffset = startOffset;
        }

        @Override
        public int getType() {
            return 9;
        }

        @Override
        protected void onAnimationUpdate(int distance) {
            HeaderPullController.this.progressListener.onProgress(HeaderPullController.this, 9, distance);
        }

        @Override
        protected void onAnimationEnd() {
            HeaderPullController.this.setState(resetState);
        }

        @Override
        protected float getTargetOffset() {
            return startOffset;
        }

        // Duration grows with the distance left to travel, at least 100 ms
        @Override
        protected int getDuration(float offset) {
            // With startOffset 200 and offset 400, the duration is 200 * 300 / 200 = 300 ms. From
            // offset 210 it is 15, which is raised to 100.
            return Math.max(100, (int) (Math.abs(offset - startOffset) * 300 / startOffset));
        }
    }

    /**
     * Starts the header's refreshing animation on entry and ignores every touch, so the controller
     * stays in state 8 until an outside call switches it, such as the container's finishRefresh
     * moving it to 10.
     */
    public class ResetState implements PullRefresh.State {
        protected final float releaseOffset;
        protected final float resetOffset;
        protected final PullRefresh.OffsetHolder startOffsetHolder = createOffsetHolder();

        public ResetState(float releaseOffset, float resetOffset) {
            this.releaseOffset = releaseOffset;
            this.resetOffset = resetOffset;
        }

        @Override
        public void onEnter(PullRefresh.State lastState) {
            headerView.startRefreshing();
        }

        @Override
        public void onExit(PullRefresh.State toState) {
        }

        @Override
        public boolean onTouchDown(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onTouchMove(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onTouchUp(MotionEvent event) {
            return false;
        }

        @Override
        public int getType() {
            return 8;
        }
    }

    /**
     * Passes the config's homeOffset and homeDuration to the base animation. It reports progress
     * as state 11 and closes the header when the animation ends.
     */
    public class ReleaseToHomeState extends PullRefresh.AnimatedState {
        protected ReleaseToHomeState(float distance, int duration) {
            super(distance, duration);
        }

        @Override
        protected void onAnimationUpdate(int value) {
            HeaderPullController.this.progressListener.onProgress(HeaderPullController.this, 11, value);
        }

        @Override
        protected void onAnimationEnd() {
            HeaderPullController.this.setState(closedState);
        }

        @Override
        public int getType() {
            return 11;
        }
    }

    /**
     * Pins the content at the trigger offset and shows the most recently stored refresh result.
     */
    public class RefreshingState implements PullRefresh.State {
        protected final float offset;
        protected boolean isSuccess;
        protected String message;

        protected RefreshingState(float offset) {
            this.offset = offset;
        }

        @Override
        public void onEnter(PullRefresh.State oldState) {
            // The offset is applied before the result is shown, so the header already has its full
            // height when finishRefresh draws the message.
            applyOffset(widget.getView(), offset);
            headerView.finishRefresh(isSuccess, message);
            // Leave the result on screen briefly, then rebound if nothing else has changed the state
            ThreadUtils.postOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    // Entering this state twice within 800 ms leaves two callbacks pending. Both
                    // compare against the same instance, so whichever runs while the state is
                    // still current triggers the rebound.
                    if (currentState == RefreshingState.this) {
                        setState(reboundState);
                    }
                }
            }, 800);
        }

        @Override
        public void onExit(PullRefresh.State newState) {
        }

        @Override
        public boolean onTouchDown(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onTouchMove(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onTouchUp(MotionEvent event) {
            return false;
        }

        @Override
        public int getType() {
            return 10;
        }

        /**
         * The values are never cleared, so a later refresh that stores no new result shows the
         * previous one again.
         */
        public void setResult(boolean isSuccess, String message) {
            this.isSuccess = isSuccess;
            this.message = message;
        }
    }
}
