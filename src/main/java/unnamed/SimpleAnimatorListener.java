package unnamed;

import android.animation.Animator;
import android.animation.ValueAnimator;

/**
 * Listens to an animator's updates and life cycle with empty callbacks, so a subclass overrides
 * only the ones that it needs.
 */
public class SimpleAnimatorListener implements ValueAnimator.AnimatorUpdateListener,
        Animator.AnimatorListener {

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
