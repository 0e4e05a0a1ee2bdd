/*
 * Job posted by createView when the new-data flag is set, announcing it again through
 * onNewDataDetected.
 */
package com.opera.android;

class SpeedDialFarmPage$6 implements Runnable {
    final SpeedDialFarmPage page;

    SpeedDialFarmPage$6(SpeedDialFarmPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.onNewDataDetected();
    }
}
