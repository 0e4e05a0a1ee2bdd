/*
 * Per-frame listener that adds rows to the provider's result list as the item animator's index
 * advances. It builds each row through createItemView and skips frames while the page is not
 * shown.
 */
package com.opera.android.compressionstats;

import com.nineoldandroids.animation.ValueAnimator;

class TrafficPredicationGuidePageProvider$3 implements ValueAnimator.AnimatorUpdateListener {
    final TrafficPredicationGuidePageProvider provider;
    /**
     * Starts at -1 so that the first frame, index 0, adds item 0.
     */
    private int lastIndex;

    TrafficPredicationGuidePageProvider$3(TrafficPredicationGuidePageProvider provider) {
        this.provider = provider;
        this.lastIndex = -1;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (this.provider.rootView.isShown()) {
            int newIndex = ((Integer) animation.getAnimatedValue()).intValue();
            if (newIndex != this.lastIndex) {
                // Moving forward, it adds every index skipped between frames, for example last 1
                // and new 4 adds 2, 3 and 4. A lower index adds only itself.
                for (int i = newIndex > this.lastIndex ? this.lastIndex + 1 : newIndex; i <= newIndex; i++) {
                    TrafficPredicationEngine.TrafficDataItem dataItem =
                            (TrafficPredicationEngine.TrafficDataItem) this.provider.trafficItems.get(i);
                    this.provider.resultList.addView(this.provider.createItemView(dataItem, this.provider.resultList));
                }
                // Not updated on hidden frames, so the first shown frame adds every row missed in
                // the meantime.
                this.lastIndex = newIndex;
            }
        }
    }
}
