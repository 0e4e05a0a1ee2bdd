/*
 * Job posted by createView that reloads the page when its URL is already marked cached.
 */
package com.opera.android;

class SpeedDialFarmPage$5 implements Runnable {
    final SpeedDialFarmPage page;

    SpeedDialFarmPage$5(SpeedDialFarmPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.reload();
    }
}
