/*
 * Main-thread half of onCacheUpdated: reports newly detected farm data through onNewDataDetected,
 * which sets the flag and posts the event.
 */
package com.opera.android;

class SpeedDialFarmPage$SpeedDialFarmJsInterface$4 implements Runnable {
    final SpeedDialFarmPage$SpeedDialFarmJsInterface jsInterface;

    SpeedDialFarmPage$SpeedDialFarmJsInterface$4(SpeedDialFarmPage$SpeedDialFarmJsInterface jsInterface) {
        this.jsInterface = jsInterface;
    }

    @Override
    public void run() {
        jsInterface.page.onNewDataDetected();
    }
}
