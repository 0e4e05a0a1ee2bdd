/*
 * Runs updateCache on the main looper, which moves the daily timer tick off the Timer thread.
 */
package com.opera.android;

class SpeedDialFarmPage$8$1 implements Runnable {
    final SpeedDialFarmPage$8 timerTask;

    SpeedDialFarmPage$8$1(SpeedDialFarmPage$8 timerTask) {
        this.timerTask = timerTask;
    }

    @Override
    public void run() {
        timerTask.page.updateCache();
    }
}
