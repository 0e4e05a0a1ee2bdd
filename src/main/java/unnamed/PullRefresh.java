package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;

/**
 * The parts of a pull controller: its numbered states, the metrics that place the content, and
 * the animated states that move the content to a target offset.
 */
public abstract class PullRefresh implements PullRefreshSource {

    /** One state of the controller; touch handlers return whether they used the event. */
    public interface State {
        void onEnter(State lastState);

        void onExit(State toState);

        boolean onTouchDown(MotionEvent event);

        boolean onTouchMove(MotionEvent event);

        boolean onTouchUp(MotionEvent event);

        int getType();
    }

    /** Told of the content's offset while a state moves it. */
    public interface ProgressListener {
        void onProgress(PullRefreshSource source, int state, float position);
    }

    /**
     * Where the content stands: homeOffset is the collapsed position, refreshTriggerOffset the
     * pull that starts a refresh, maxOffset the furthest pull; homeDuration is the collapse time.
     */
    public static class Config {
        public final float startScale;
        public final float endScale;
        public final float startOffset;
        public final int homeDuration;
        public final float homeOffset;
        public final float refreshTriggerOffset;
        public final float releaseOffset;
        public final float stopOffset;
        public final float maxOffset;

        public Config(float startScale, float endScale, float startOffset, int homeDuration,
                float homeOffset, float refreshTriggerOffset, float releaseOffset,
                float stopOffset, float maxOffset) {
            this.startScale = startScale;
            this.endScale = endScale;
            this.startOffset = startOffset;
            this.homeDuration = homeDuration;
            this.homeOffset = homeOffset;
            this.refreshTriggerOffset = refreshTriggerOffset;
            this.releaseOffset = releaseOffset;
            this.stopOffset = stopOffset;
            this.maxOffset = maxOffset;
        }
    }

    /** An offset kept by a state, such as where a gesture began. */
    public static class OffsetHolder {
        public float offset;
    }

    protected float offset;

    protected abstract ScrollableWidget getWidget();

    protected abstract void setState(State state);

    protected void applyOffset(View child, float offset) {
        this.offset = offset;
        child.setTranslationY(offset);
    }

    protected OffsetHolder createOffsetHolder() {
        OffsetHolder holder = new OffsetHolder();
        holder.offset = offset;
        return holder;
    }

    /**
     * Moves the content from where it stands to getTargetOffset over getDuration, reporting each
     * frame to onAnimationUpdate, and ignores touches meanwhile.
     */
    public abstract class AnimatedState implements State {
        private final float distance;
        private final int duration;
        private ValueAnimator animator;

        protected AnimatedState() {
            this(0f, 300);
        }

        protected AnimatedState(float distance, int duration) {
            this.distance = distance;
            this.duration = duration;
        }

        protected float getTargetOffset() {
            return distance;
        }

        protected int getDuration(float offset) {
            return duration;
        }

        protected abstract void onAnimationUpdate(int value);

        protected abstract void onAnimationEnd();

        @Override
        public void onEnter(State lastState) {
            final View view = getWidget().getView();
            float from = offset;
            animator = ValueAnimator.ofFloat(from, getTargetOffset());
            animator.setDuration(getDuration(from));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    applyOffset(view, value);
                    AnimatedState.this.onAnimationUpdate((int) value);
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                private boolean cancelled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!cancelled) {
                        AnimatedState.this.onAnimationEnd();
                    }
                }
            });
            animator.start();
        }

        @Override
        public void onExit(State toState) {
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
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
    }
}
