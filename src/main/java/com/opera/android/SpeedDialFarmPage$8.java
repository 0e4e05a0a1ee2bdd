/*
 * Timer task scheduled by startTimer; each tick posts an updateCache job to the page's main-thread
 * handler instead of touching the WebView from the timer thread.
 */
package com.opera.android;

import java.util.TimerTask;

class SpeedDialFarmPage$8 extends TimerTask {
    final SpeedDialFarmPage page;

    SpeedDialFarmPage$8(SpeedDialFarmPage page) {
        super();
        this.page = page;
    }

    @Override
    public void run() {
        page.handler.post(new SpeedDialFarmPage$8$1(this));
    }
}
