/*
 * Pairs a byte threshold with the step index that computeThreshold found for it; both fields are
 * final.
 */
package com.opera.android.utilities;

class DrarinoFlowUtils$ThresholdInfo {
    public final int level;
    public final long threshold;

    DrarinoFlowUtils$ThresholdInfo(long threshold, int level) {
        this.threshold = threshold;
        this.level = level;
    }
}
