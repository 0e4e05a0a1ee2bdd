package unnamed;

import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

/**
 * Listens to an animator's end and cancel and to each of its frames (MarginAnimation's listener).
 */
public abstract class AnimationListener extends AnimatorListenerAdapter
        implements ValueAnimator.AnimatorUpdateListener {
}
