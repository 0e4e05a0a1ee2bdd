/*
 * Worker-thread handler for the saver's cache work: what 0 invalidates all screenshots, 1 and 2
 * react to orientation and navigation bar changes, and 3 writes a captured screenshot to disk.
 */
package com.opera.android.startpage;

import android.os.Handler;
import android.os.Message;

class StartPageScreenShotSaver$3$1 extends Handler {

    @Override
    public void handleMessage(Message message) {
        switch(message.what) {
        case 0: // '\0'
            owner.saver.invalidateScreenShots();
            break;

        case 1: // '\001'
            owner.saver.onOrientationChanged();
            break;

        case 2: // '\002'
            owner.saver.onNaviBarPlacementChanged();
            break;

        case 3: // '\003'
            StartPageScreenShotSaver$ScreenShotInfo screenshotinfo = (StartPageScreenShotSaver$ScreenShotInfo)message.obj;
            // A save fails when another save holds the lock or the write fails; the whole check is
            // then retried after 10 seconds, which also captures the page again.
            if (screenshotinfo != null && !owner.saver.saveScreenShot(screenshotinfo.bitmap, screenshotinfo.url))
                owner.saver.workerHandler.postDelayed(owner.saver.saveRunnable, 10000L);
            break;
        }
    }

    final StartPageScreenShotSaver$3 owner;

    StartPageScreenShotSaver$3$1(StartPageScreenShotSaver$3 outer) {
        super();
        owner = outer;
    }
}
