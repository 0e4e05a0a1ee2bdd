/*
 * Runnable that DrarinoFlowUtils posts with a delay on its main-looper handler; running it
 * triggers the delayed reminder check.
 */
package com.opera.android.utilities;

class DrarinoFlowUtils$1 implements Runnable {
    final DrarinoFlowUtils utils;

    DrarinoFlowUtils$1(DrarinoFlowUtils drarinoFlowUtils) {
        utils = drarinoFlowUtils;
    }

    @Override
    public void run() {
        utils.onDelayedCheck();
    }
}
