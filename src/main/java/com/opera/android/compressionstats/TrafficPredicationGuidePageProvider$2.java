/*
 * Per-frame listener that copies the animator's current int value into the provider's shared
 * ClipDrawable level, so 0 shows an empty bar and 10000 a full one.
 */
package com.opera.android.compressionstats;

import com.nineoldandroids.animation.ValueAnimator;

class TrafficPredicationGuidePageProvider$2 implements ValueAnimator.AnimatorUpdateListener {
    final TrafficPredicationGuidePageProvider provider;

    TrafficPredicationGuidePageProvider$2(TrafficPredicationGuidePageProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        this.provider.progressDrawable.setLevel(((Integer) animation.getAnimatedValue()).intValue());
    }
}
