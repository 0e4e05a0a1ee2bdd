package unnamed;

import android.view.MotionEvent;
import android.view.View;

/**
 * Moves a list between collapsed (state 1) and open (state 0). In the open state a downward pull
 * at the list's start drags it (state 3); on release the subclass picks the next state. The opening
 * animation (state 4) brings it open; the rebound (state 7) brings it back to where it rested, so a
 * refresh of the collapsed list ends collapsed.
 */
public abstract class PullRefreshBase extends PullRefresh implements View.OnTouchListener {
    private static final float DRAG_RATE = 0.5f;

    private static final PullRefresh.ProgressListener NO_PROGRESS = new PullRefresh.ProgressListener() {
        @Override
        public void onProgress(PullRefreshSource source, int state, float position) {
        }
    };

    protected final ScrollableWidget widget;
    protected final PullRefresh.Config metrics;
    protected PullRefresh.State currentState;
    protected final PullRefresh.State openState = new OpenState();
    protected final PullRefresh.State closedState = new ClosedState();
    protected final PullRefresh.State draggingState = new DraggingState();
    protected final PullRefresh.State openingState = new ReturnState(4);
    protected final PullRefresh.State reboundState = new ReturnState(7);
    protected PullRefresh.ProgressListener progressListener = NO_PROGRESS;
    private StateChangeListener stateListener;
    private float downY;
    private PullRefresh.State restState;

    protected PullRefreshBase(ScrollableWidget widget, PullRefresh.Config metrics) {
        this.widget = widget;
        this.metrics = metrics;
        widget.getView().setOnTouchListener(this);
    }

    /** The state to enter when a drag is released. */
    protected abstract PullRefresh.State getStateOnRelease();

    public void setProgressListener(PullRefresh.ProgressListener listener) {
        progressListener = listener != null ? listener : NO_PROGRESS;
    }

    public void setStateListener(StateChangeListener listener) {
        stateListener = listener;
    }

    @Override
    protected ScrollableWidget getWidget() {
        return widget;
    }

    @Override
    protected void setState(PullRefresh.State state) {
        PullRefresh.State last = currentState;
        if (last != null) {
            last.onExit(state);
        }
        currentState = state;
        state.onEnter(last);
        if (stateListener != null) {
            stateListener.onStateChanged(this, last != null ? last.getType() : -1, state.getType());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (currentState == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return currentState.onTouchDown(event);
            case MotionEvent.ACTION_MOVE:
                return currentState.onTouchMove(event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return currentState.onTouchUp(event);
            default:
                return false;
        }
    }

    private class OpenState implements PullRefresh.State {
        @Override
        public void onEnter(PullRefresh.State lastState) {
            restState = this;
            applyOffset(widget.getView(), 0);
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
            if (event.getY() > downY && widget.isAtStart()) {
                setState(draggingState);
                return true;
            }
            return false;
        }

        @Override
        public boolean onTouchUp(MotionEvent event) {
            return false;
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    private class ClosedState implements PullRefresh.State {
        @Override
        public void onEnter(PullRefresh.State lastState) {
            restState = this;
            applyOffset(widget.getView(), metrics.homeOffset);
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
            return 1;
        }
    }

    private class DraggingState implements PullRefresh.State {
        @Override
        public void onEnter(PullRefresh.State lastState) {
        }

        @Override
        public void onExit(PullRefresh.State toState) {
        }

        @Override
        public boolean onTouchDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onTouchMove(MotionEvent event) {
            float pulled = Math.max(0f, (event.getY() - downY) * DRAG_RATE);
            if (metrics.maxOffset > 0) {
                pulled = Math.min(pulled, metrics.maxOffset);
            }
            applyOffset(widget.getView(), pulled);
            progressListener.onProgress(PullRefreshBase.this, 3, pulled);
            return true;
        }

        @Override
        public boolean onTouchUp(MotionEvent event) {
            PullRefresh.State next = getStateOnRelease();
            setState(next != null ? next : reboundState);
            return true;
        }

        @Override
        public int getType() {
            return 3;
        }
    }

    /** Animates the list open (4) or back to where it rested (7), reporting as the given state. */
    private class ReturnState extends PullRefresh.AnimatedState {
        private final int type;

        ReturnState(int type) {
            this.type = type;
        }

        @Override
        protected float getTargetOffset() {
            return target() == closedState ? metrics.homeOffset : 0f;
        }

        private PullRefresh.State target() {
            return type == 4 ? openState : restState;
        }

        @Override
        protected void onAnimationUpdate(int value) {
            progressListener.onProgress(PullRefreshBase.this, type, value);
        }

        @Override
        protected void onAnimationEnd() {
            setState(target());
        }

        @Override
        public int getType() {
            return type;
        }
    }
}
