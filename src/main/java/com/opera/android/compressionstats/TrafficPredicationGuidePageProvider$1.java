/*
 * Animation end listener that moves the guide page to its result state once the progress animator
 * has finished at the full level.
 */
package com.opera.android.compressionstats;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;

class TrafficPredicationGuidePageProvider$1 extends AnimatorListenerAdapter {
    final TrafficPredicationGuidePageProvider provider;

    TrafficPredicationGuidePageProvider$1(TrafficPredicationGuidePageProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // the progress has reached its full level
        boolean isEnd;
        // 10000 is the highest ClipDrawable level, so a run that is cancelled or ends below it
        // keeps the page in its progress state.
        if (((Integer) ((ValueAnimator) animation).getAnimatedValue()).intValue() == 10000) {
            isEnd = true;
        } else {
            isEnd = false;
        }
        if (isEnd) {
            this.provider.showResultState();
        }
    }
}
